package v2.app.v2apptool;

import android.view.View;
import android.widget.ImageView;

/**
 * Listener che inoltra il click al fragment insieme alle ImageView
 */
public final class PartialStartClickListener implements View.OnClickListener
{
    /**
     * The four icons are passed unchanged to the fragment on every click.
     */
    private final ImageView imageView1, imageView2, imageView3, imageView4;
    // Fragment corrente
    private final DetailsDeviceFragment fragment;

    // Costruttore
    public PartialStartClickListener(DetailsDeviceFragment detailsDeviceFragment, ImageView icon1, ImageView icon2, ImageView icon3, ImageView icon4)
    {
        this.fragment = detailsDeviceFragment;
        this.imageView1 = icon1;
        this.imageView2 = icon2;
        this.imageView3 = icon3;
        this.imageView4 = icon4;
    }

    /**
     * The icons reach onPartialStartClick in the order the constructor took them, so swapping
     * arguments at construction swaps them in the handler.
     */
    @Override
    public final void onClick(View view)
    {
        // Sends the four icons and the clicked view to the fragment's handler of the Partial Start tile of the gate test.
        fragment.onPartialStartClick(imageView1, imageView2, imageView3, imageView4, view);
    }
}
