/*
 * Draws a looping two-logo animation: the copy at the top fades out, the copy starting at
 * mid-height slides up, then a copy at mid-height fades in and the cycle starts again. onMeasure
 * scales both bitmaps before any drawing. Each onDraw call renders one frame and ends with
 * invalidate, so the phase kept in time, isMoving, y and the two AlphaAnimations carries over from
 * frame to frame.
 */
package com.callerix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

public class ProgressView extends View{

    /**
     * True while the lower logo is sliding up; onDraw checks it before any of the time phases, but
     * after the two running-animation checks.
     */
    private boolean isMoving = false;

    /**
     * Vertical position of the lower logo while it moves; set to half the view height on the first
     * frame and again after each slide.
     */
    private int y = 0;
    private int x = 0;

    private int width,height;

    private Bitmap original1;
    private Bitmap original2;

    private Bitmap b1;
    private Bitmap b2;

    private Paint p1;
    private Paint p2;

    private Transformation t1;
    private Transformation t2;

    private AlphaAnimation fadeOut;
    private AlphaAnimation fadeIn;

    private static final int FADE_DURATION = 200;
    /**
     * Phase taken on the next frame with no animation running and no slide: fade out, then move
     * up, then fade in, then back to fade out.
     */
    private static int FADE_OUT_TIME = 0;
    private static int MOVE_UP_TIME = 1;
    private static int FADE_IN_TIME = 2;

    private boolean isFirst;

    private int time = FADE_OUT_TIME;

    public ProgressView(Context context) {
        super(context);
        init();
    }

    //constructor with attributes meant for creating from xml
    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    //constructor with attributes
    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    //initializing bitmaps paints, transformations and animations
    private void init() {
        isFirst = true;
        original1 = BitmapFactory.decodeResource(getResources(),R.drawable.logo_single);
        original2 = BitmapFactory.decodeResource(getResources(),R.drawable.logo_single);
        p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        t1 = new Transformation();
        fadeOut = new AlphaAnimation(1,0);
        fadeOut.setDuration(FADE_DURATION);
        p2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        t2 = new Transformation();
        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(FADE_DURATION);
    }
    //Modify bitmap size and location according to Measured sizes
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // Each copy is a third of the measured size, so a 300 by 600 spec gives 100 by 200
        // bitmaps.
        b1 = Bitmap.createScaledBitmap(original1,width/3,height/3,false);
        b2 = Bitmap.createScaledBitmap(original2,width/3,height/3,false);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    //Handle drawing of this view
    protected void onDraw(Canvas canvas) {
        //set x to half the width for the image to be centralized regardless of size
        x = getWidth()/2-b1.getWidth()/2;
        // The view height is only read at draw time, so the starting slide position is set here on
        // the first frame only.
        if(isFirst){
            y = getHeight()/2;
            isFirst = false;
        }

        //if fading out, draw both bitmaps but transform the first
        if (fadeOut.hasStarted() && !(fadeOut.hasEnded())) {
            canvas.drawBitmap(b1, x, 0, p1);
            canvas.drawBitmap(b2, x, getHeight() / 2, p2);
            // The alpha is read after both bitmaps are drawn, so it applies to p1 on the next
            // frame rather than this one.
            fadeOut.getTransformation(System.currentTimeMillis(),t1);
            float alpha = t1.getAlpha();
            p1.setAlpha((int)(alpha*255));
        }
        //not fading out so check if fading in, transform the second
        else if (fadeIn.hasStarted() && !(fadeIn.hasEnded())) {
            canvas.drawBitmap(b1, x, 0, p1);
            canvas.drawBitmap(b2, x, getHeight() / 2, p2);
            fadeIn.getTransformation(System.currentTimeMillis(), t2);
            float alpha = t2.getAlpha();
            p2.setAlpha((int) (alpha * 255));
        }
        //check if moving
        else if(isMoving){
            // Moves 5 pixels per frame; with a height of 600, y goes 300, 295 and so on, and the
            // reset below runs on the 61st moving frame, when y reaches -5.
            y-=5;
            //If bitmap has conquered screen, reset and set moving = false
            if(y<0){
                // Setting p2 to zero hides the lower copy so that the fade-in phase can raise it
                // from nothing.
                p1.setAlpha(255);
                p2.setAlpha(0);
                y=getHeight()/2;
                canvas.drawBitmap(b1, x, 0, p1);
                canvas.drawBitmap(b2, x, y, p2);
                isMoving = false;
                time = FADE_IN_TIME;
            }
            //continue moving
            else{
                p2.setAlpha(255);
                canvas.drawBitmap(b2,x,y,p2);
            }
        }
        //initialize fade out
        else if(time == FADE_OUT_TIME){
            p1.setAlpha(255);
            p2.setAlpha(255);
            canvas.drawBitmap(b1,x,0,p1);
            canvas.drawBitmap(b2,x,getHeight()/2,p2);
            // start only arms the animation; the getTransformation call right after it begins it,
            // so on the next frame the hasStarted check sees it running.
            fadeOut.start();
            fadeOut.getTransformation(System.currentTimeMillis(), t1);
            time = MOVE_UP_TIME;
        }
        //set moving to true
        else if(time == MOVE_UP_TIME){
            p2.setAlpha(255);
            canvas.drawBitmap(b2,x,y,p2);
            isMoving = true;
            time = FADE_IN_TIME;
        }
        //fade in after moving
        else if(time == FADE_IN_TIME){
            // time becomes FADE_OUT_TIME here, but the fade-out branch runs only after fadeIn has
            // ended, because the running-animation checks come first.
            canvas.drawBitmap(b1,x,0,p1);
            canvas.drawBitmap(b2,x,getHeight()/2,p2);
            p1.setAlpha(255);
            p2.setAlpha(0);
            fadeIn.start();
            fadeIn.getTransformation(System.currentTimeMillis(), t2);
            time = FADE_OUT_TIME;
        }
        // Requests another draw straight away, so the animation keeps looping without a timer.
        invalidate();
    }

}
