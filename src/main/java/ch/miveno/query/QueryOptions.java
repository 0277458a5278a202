/*
 * Holds per-request options as a mutable, fluently built value: a current flag plus an optional
 * token and identifier. Each of the latter two has a has-flag that records that its setter was
 * called, even with null. equals and hashCode compare exactly these five fields and ignore any
 * state inherited from the response base class.
 */
package ch.miveno.query;

public class QueryOptions extends net.brineza.util.json.async.AsyncClient.Response<QueryOptions> {

    public boolean current;
    public String identifier;
    public String token;
    /**
     * setToken(null) or setIdentifier(null) sets the flag but leaves the value null, which equals
     * then treats as different from a fresh instance.
     */
    public boolean hasIdentifier;
    public boolean hasToken;

    public static QueryOptions create() {
        return new QueryOptions();
    }

    public QueryOptions setIdentifier(String id) {
        this.hasIdentifier = true;
        this.identifier = id;
        return this;
    }

    public QueryOptions setCurrent(boolean current) {
        this.current = current;
        return this;
    }

    public QueryOptions setToken(String token) {
        this.hasToken = true;
        this.token = token;
        return this;
    }

    public QueryOptions withCurrent() {
        return setCurrent(true);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        else if (!(o instanceof QueryOptions))
            return false;
        else {
            QueryOptions other = (QueryOptions)o;
            if(this.hasToken != other.hasToken) return false;
            if(this.hasIdentifier != other.hasIdentifier) return false;
            if(this.current != other.current) return false;
            if(this.token != null ? !this.token.equals(other.token) : other.token != null) return false;
            if(this.identifier != null ? !this.identifier.equals(other.identifier) : other.identifier != null) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // A fresh create() hashes to 0, and withCurrent alone gives 1*31^4 = 923521.
        int result = this.current ? 1 : 0;
        int result1 = 31 * result + (this.token != null?this.token.hashCode():0);
        result1 = 31 * result1 + (this.hasToken?1:0);
        result1 = 31 * result1 + (this.identifier != null?this.identifier.hashCode():0);
        result1 = 31 * result1 + (this.hasIdentifier?1:0);
        return result1;
    }
}
