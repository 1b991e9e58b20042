/*
 * Forwards each click on the Open tile to the fragment's onOpenClick, with the four icons given to
 * the constructor and the clicked view.
 */
package v2.app.v2apptool;

import android.view.View;
import android.widget.ImageView;

/**
 * Same as PartialStartClickListener, but for the Open tile of the gate test.
 */
public final class OpenClickListener implements View.OnClickListener
{
    private final ImageView imageView1, imageView2, imageView3, imageView4;
    private final DetailsDeviceFragment fragment;

    /**
     * Arguments are stored as given; the fragment and icons stay fixed for the listener's
     * lifetime.
     */
    public OpenClickListener(DetailsDeviceFragment detailsDeviceFragment, ImageView icon1, ImageView icon2, ImageView icon3, ImageView icon4)
    {
        this.fragment = detailsDeviceFragment;
        this.imageView1 = icon1;
        this.imageView2 = icon2;
        this.imageView3 = icon3;
        this.imageView4 = icon4;
    }

    @Override
    public final void onClick(android.view.View v)
    {
        // Same argument order as the other tile listeners: icons one to four, then the clicked
        // view.
        fragment.onOpenClick(imageView1, imageView2, imageView3, imageView4, v);
    }
}
