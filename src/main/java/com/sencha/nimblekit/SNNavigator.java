/*
 * Switches the visible page between web views on a JSON request, sliding the current view out and
 * the target view in. moveTo parses the request on the caller's thread and checks the target page
 * name with isWithinAssets. It then posts the view work to the root activity's UI thread. Views
 * come from SNViewManager, which creates or reuses one per page, and sharedInstance hands out a
 * single shared navigator.
 */
package com.sencha.nimblekit;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.io.File;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SNNavigator extends SNW3CAction{

    /**
     * Created on the first sharedInstance call and reused for every later call.
     */
    private static SNNavigator _instance = null;
    /**
     * Compared with the request's animation value by exact, case-sensitive equals; any other value
     * skips the slide.
     */
    private static String ANIMATION_PUSH_RIGHT = "pushright";
    private static String ANIMATION_PUSH_LEFT = "pushleft";

    public static SNNavigator sharedInstance(){
        if( _instance == null ){
            _instance = new SNNavigator();
        }
        return _instance;
    }

    /**
     * Required by SNW3CAction; navigation starts no activity, so there is no result to handle.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Expects a JSON object with string keys source, pageName and animation. A missing key,
     * non-object input or rejected page name throws, is caught below and only logged, so the view
     * tree is left unchanged.
     */
    public void moveTo(String argumentsJSONStr){
        try{

            JSONObject json = (JSONObject)new JSONTokener(argumentsJSONStr).nextValue();
            String sourceAddress = json.getString("source");
            File f = new File(sourceAddress);
            // Only the last path component of source is kept, e.g. "www/index.html" becomes
            // "index.html", and that name is the key used to look up the source view.
            final String sourcePage = f.getName();
            final String pageName = json.getString("pageName");
            if (!isWithinAssets(pageName)) {
                throw new IllegalArgumentException("Invalid page name: " + pageName);
            }
            final String animation = json.getString("animation");
            Log.d("SNNavigator", sourcePage + ":" + pageName + ":" + animation);
            // View changes must run on the UI thread, so the parsed values are captured as finals
            // and the work is posted there; moveTo returns before it runs.
            SNEngine.instance().getRootActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final SNWebView sourceView = SNViewManager.instance().getViewForPage(sourcePage);
                    final SNWebView newView = SNViewManager.instance().getViewForPage(pageName);
                    final ViewGroup parent = (ViewGroup)sourceView.getParent();
                    // A view can have only one parent, so the target is detached from any previous
                    // parent before addView, which would otherwise throw.
                    ViewGroup newViewParent = (ViewGroup)newView.getParent();
                    if(newViewParent != null) {
                        newViewParent.removeView(newView);
                    }
                    // If the source view is not attached, the target is left detached and nothing
                    // new is shown.
                    if( parent != null ) {
                        // Index 0 places the target beneath the source in drawing order, so the
                        // source covers it until it slides away; with an unrecognised animation
                        // name this is all that happens.
                        parent.addView(newView, 0);
                        if (animation.equals(ANIMATION_PUSH_RIGHT)) {
                            // Offsets are fractions of the parent width: the source moves from 0
                            // to 1 (off the right edge) while the target arrives from -1 (left of
                            // the parent) to 0, over 500 ms with accelerating speed.
                            Animation srcAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                                    Animation.RELATIVE_TO_PARENT, 1f,
                                    Animation.RELATIVE_TO_PARENT, 0.0f,
                                    Animation.RELATIVE_TO_PARENT, 0.0f);
                            Animation dstAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                                    Animation.RELATIVE_TO_PARENT, 0.0f,
                                    Animation.RELATIVE_TO_PARENT, 0.0f,
                                    Animation.RELATIVE_TO_PARENT, 0.0f);

                            srcAnimation.setDuration(500);
                            dstAnimation.setDuration(500);
                            srcAnimation.setInterpolator(new AccelerateInterpolator());
                            dstAnimation.setInterpolator(new AccelerateInterpolator());
                            // Fill-after keeps both views at their end positions instead of
                            // snapping back when the animation finishes.
                            srcAnimation.setFillAfter(true);
                            dstAnimation.setFillAfter(true);
                            srcAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The source is detached only after its slide ends, so it
                                    // stays visible while leaving; the view itself stays cached in
                                    // SNViewManager.
                                    parent.removeView(sourceView);
                                }
                            });
                            sourceView.startAnimation(srcAnimation);
                            newView.startAnimation(dstAnimation);
                        } else if (animation.equals(ANIMATION_PUSH_LEFT)) {
                            // Mirror of the push-right case: the source leaves from 0 to -1 while
                            // the target enters from 1 (right of the parent) to 0.
                            Animation srcAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                                    Animation.RELATIVE_TO_PARENT, -1f,
                                    Animation.RELATIVE_TO_PARENT, 0.0f,
                                    Animation.RELATIVE_TO_PARENT, 0.0f);
                            Animation dstAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                                    Animation.RELATIVE_TO_PARENT, 0.0f,
                                    Animation.RELATIVE_TO_PARENT, 0.0f,
                                    Animation.RELATIVE_TO_PARENT, 0.0f);

                            srcAnimation.setDuration(500);
                            dstAnimation.setDuration(500);
                            srcAnimation.setInterpolator(new AccelerateInterpolator());
                            dstAnimation.setInterpolator(new AccelerateInterpolator());
                            srcAnimation.setFillAfter(true);
                            dstAnimation.setFillAfter(true);
                            srcAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    parent.removeView(sourceView);
                                    // Unlike the push-right branch, the target is also moved to
                                    // the top of the child order and laid out again once the
                                    // source is gone.
                                    newView.bringToFront();
                                    newView.requestLayout();
                                }
                            });
                            sourceView.startAnimation(srcAnimation);
                            newView.startAnimation(dstAnimation);
                        }
                    }
                }
            });
        }catch(Exception e){
            Log.e("SNNavigator",e.toString());
        }
    }

    /**
     * Counts directory depth over the decoded name, with backslashes read as slashes, and returns
     * false once a .. would climb above the starting folder; empty and . segments don't count. For
     * "a/../../b" depth goes 1, 0, -1, so it fails; "a/./b/../c" ends at 2 and passes; an empty
     * name passes.
     */
    private static boolean isWithinAssets(String page) {
        // Decoding first means a percent-encoded form such as %2e%2e is checked as .. too.
        String decoded = Uri.decode(page);
        int depth = 0;
        for (String segment : decoded.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                if (--depth < 0) {
                    return false;
                }
            } else if (segment.length() > 0 && !segment.equals(".")) {
                depth++;
            }
        }
        return true;
    }
}
