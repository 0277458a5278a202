/*
 * Shows the current user's name and picture in a row whose two children are looked up once
 * inflation finishes. setApp must be called before refresh, since refresh reads the data store
 * through the app without a null check.
 */
package ch.miveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.Image;
import ch.miveno.entities.User;
import ch.miveno.mediamarkt.android.R;

/**
 * Drawer row showing the logged-in user: name in @android:id/text1 and picture in @id/image.
 */
public class NavigationProfileView extends LinearLayout {
    private MivenoApplication app;
    private TextView nameView;
    private NetworkImageView imageView;

    public NavigationProfileView(Context context) {
        super(context);
    }

    public NavigationProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are found once here; if the layout lacks either id the field stays null, and
        // setApp and refresh skip that view.
        nameView = (TextView) findViewById(android.R.id.text1);
        imageView = (NetworkImageView) findViewById(R.id.image);
    }

    public void setApp(MivenoApplication app) {
        this.app = app;
        // imageView is only set by onFinishInflate, so the image view gets the app only when
        // setApp runs after inflation.
        if (imageView != null) {
            imageView.setApp(app);
        }
    }

    public void refresh() {
        User user = app.getDataStore().getCurrentUser();
        if (nameView != null) {
            nameView.setText(app.getUserName());
        }
        if (imageView != null) {
            // With no current user, or a user without a picture, Image.EMPTY is passed instead of
            // null.
            imageView.setImage(user == null || user.getImage() == null ? Image.EMPTY : user.getImage());
        }
    }
}
