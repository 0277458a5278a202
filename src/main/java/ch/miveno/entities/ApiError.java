/*
 * Carries an HTTP status with an error code and message, built in code or by Jackson from JSON
 * with response_code and a nested error object holding code and message. An attached Throwable
 * stays out of JSON.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiError {

    private final int m_httpCode;
    private final ErrorData m_data;

    @JsonIgnore
    private Throwable m_throwable;

    public ApiError(final int _httpCode, final int _errorCode, final String _message) {
        this(_httpCode, new ErrorData(_errorCode, _message));
    }

    public ApiError(@JsonProperty("response_code") final int _httpCode,
                    @JsonProperty("error") final ErrorData _data) {
        m_httpCode = _httpCode;
        m_data = _data;
    }

    /**
     * Both this and getMessage read the nested ErrorData, so if JSON has no error object m_data is
     * null and these calls throw NullPointerException.
     */
    public int getErrorCode() {
        return m_data.m_errorCode;
    }

    public int getHttpCode() {
        return m_httpCode;
    }

    public String getMessage() {
        return m_data.m_message;
    }

    public Throwable getThrowable() {
        return m_throwable;
    }

    /**
     * True for any negative code, such as -1; zero and positive codes give false.
     */
    public boolean isInternalError() {
        return getErrorCode() < 0;
    }

    /**
     * Returns this so it can be chained right after construction.
     */
    public ApiError setThrowable(final Throwable _throwable) {
        m_throwable = _throwable;
        return this;
    }

    public static class ErrorData {

        private final int m_errorCode;
        private final String m_message;

        public ErrorData(@JsonProperty("code") final int _errorCode,
                         @JsonProperty("message") final String _message) {
            m_errorCode = _errorCode;
            m_message = _message;
        }

    }

}
