/*
 * Stand-in for the ad network's banner, which is not rebuilt here: a black banner of the
 * standard 50 dp height that shows the word "Ad" and loads nothing.
 */
package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdBannerView extends TextView {
    public static final int HEIGHT_DP = 50;

    public AdBannerView(Context context) {
        super(context);
        setText("Ad");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.BLACK);
        setGravity(Gravity.CENTER);
    }

    public int getHeightInPixels() {
        return (int) (HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
    }
}
