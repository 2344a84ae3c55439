/*
 * Shows the guide layout without a title bar and with a slide-in transition, restyles its text
 * views with two fonts loaded from assets, and closes from a button handler.
 */
package com.tallavik.smartlock;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class Guide extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the animations used for this activity's opening transition.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        // Must come before setContentView, because window features cannot be requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.guide);

        applyFonts();

    }

    public void applyFonts() {

        TextView myTextView = findViewById(R.id.textView1);
        // One typeface serves the first seven views: textView1 keeps the normal style, and the
        // rest request bold.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Sansation_Bold.ttf");
        myTextView.setTypeface(myTypeface, Typeface.NORMAL);

        myTextView = findViewById(R.id.textView2);
        myTextView.setTypeface(myTypeface, Typeface.BOLD);

        myTextView = findViewById(R.id.enableShakeText);
        myTextView.setTypeface(myTypeface, Typeface.BOLD);

        myTextView = findViewById(R.id.textView3);
        myTextView.setTypeface(myTypeface, Typeface.BOLD);

        myTextView = findViewById(R.id.textView4);
        myTextView.setTypeface(myTypeface, Typeface.BOLD);

        myTextView = findViewById(R.id.textView6);
        myTextView.setTypeface(myTypeface, Typeface.BOLD);

        myTextView = findViewById(R.id.btn);
        myTextView.setTypeface(myTypeface, Typeface.BOLD);

        myTextView = findViewById(R.id.instruction);
        // The instruction view alone gets a second typeface.
        myTypeface = Typeface.createFromAsset(getAssets(), "fonts/sansitaone.ttf");
        myTextView.setTypeface(myTypeface, Typeface.NORMAL);

    }

    /**
     * Takes a View so it can serve as an onClick handler declared in the layout; finishing returns
     * to the previous screen.
     */
    public void onExit(View v) {
        this.finish();

    }
}
