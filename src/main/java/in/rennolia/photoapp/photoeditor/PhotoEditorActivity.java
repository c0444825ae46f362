/*
 * Runs a full-screen photo editing screen. It loads the image file named in the launching intent,
 * wraps it in the photo editor SDK, and lets the user place text, brush strokes, images and emoji
 * over it before saving and moving to the output screen. onCreate builds the editor only when
 * every requested permission is held; otherwise onRequestPermissionsResult builds it once all are
 * granted, or closes the screen. Every toolbar click goes through onClick, and the SDK's listener
 * callbacks keep the undo controls in step with how many views are placed. The text popups share
 * the selectedColor field with their color pickers, and a Handler hides the system bars again a
 * few seconds after they reappear.
 */
package in.rennolia.photoapp.photoeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ahmedadeltito.photoeditorsdk.BrushDrawingView;
import com.ahmedadeltito.photoeditorsdk.OnPhotoEditorSDKListener;
import com.ahmedadeltito.photoeditorsdk.PhotoEditorSDK;
import com.ahmedadeltito.photoeditorsdk.ViewType;

import in.rennolia.photoapp.R;
import in.rennolia.photoapp.ShowHtmlOutputActivity;
import in.rennolia.photoapp.logging.Logger;
import in.rennolia.photoapp.photoeditor.widget.SlidingUpPanelLayout;
import in.rennolia.photoapp.utils.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener, system UI listener and SDK listener, so the toolbar
 * views, the decor view and the editor SDK all call back into this one instance.
 */
public class PhotoEditorActivity extends FragmentActivity implements View.OnClickListener,
        View.OnSystemUiVisibilityChangeListener,
        OnPhotoEditorSDKListener {

    /**
     * Tag used only with the platform Log calls in the lifecycle and permission methods;
     * everything else goes through Logger.
     */
    private final String logTag = "PhotoEditorActivity";

    /**
     * Holds the text popup opened most recently. Each opening replaces the reference, so
     * onBackPressed and the Done buttons only ever dismiss the latest popup.
     */
    private PopupWindow textPopupWindow;
    /**
     * Built in initEditor and null until then, so every method that calls the SDK depends on
     * initEditor having finished.
     */
    private PhotoEditorSDK photoEditorSdk;
    private RelativeLayout parentImageLayout;
    private RecyclerView colorPickerRecyclerView;
    private TextView undoTextView;
    private TextView undoTextLabelView;
    private TextView doneDrawingView;
    private TextView eraseDrawingView;
    private SlidingUpPanelLayout slidingLayout;
    private View topShadow;
    private View bottomShadow;
    private RelativeLayout topParentLayout;
    private RelativeLayout bottomParentLayout;
    /**
     * Loaded in initEditor and handed to the SDK with each emoji, so emoji names render with this
     * font.
     */
    private Typeface emojiTypeface;
    private ProgressBar progressBar;
    /**
     * Created in initEditor on the main thread and used to post hideRunnable. onDestroy removes
     * any pending post before dropping the reference.
     */
    private Handler hideHandler;

    /**
     * The twelve-color palette filled in initEditor. The brush picker and both text popups share
     * it, so they must not open before initEditor has filled it.
     */
    private ArrayList<Integer> colors;
    /**
     * A value of -1 means no color chosen yet. Each text popup seeds this field from its caller,
     * its picker overwrites it, and its Done button reads it when the text is added.
     */
    private int selectedColor = -1;

    /**
     * Reapplies the immersive flags. initEditor posts it one second after setup, and
     * onSystemUiVisibilityChange posts it four seconds after the bars reappear.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.AppLogger.debug("hiding ......");
            hideSystemControls();
        }
    };

    /**
     * Focuses the popup root and toggles the soft keyboard against that view's window token. A
     * toggle shows the keyboard when hidden and hides it when shown, so it must run once per popup
     * opening.
     */
    private void showKeyboard(View popupView) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        popupView.requestFocus();
        inputMethodManager.toggleSoftInputFromWindow(popupView.getWindowToken(),
                0, 0);
    }

    /**
     * Enabling hides both toolbars and shows the brush color strip with its Done and Erase
     * controls. Disabling reverses every one of those visibilities but leaves the SDK's brush
     * color as it was.
     */
    private void setBrushMode(boolean isEnabled) {
        photoEditorSdk.setBrushDrawingMode(isEnabled);
        if (isEnabled) {
            setToolsVisibility(View.GONE);
            colorPickerRecyclerView.setVisibility(View.VISIBLE);
            doneDrawingView.setVisibility(View.VISIBLE);
            eraseDrawingView.setVisibility(View.VISIBLE);
            // A new layout manager and adapter replace the previous ones each time brush mode is
            // entered. Picks on this adapter go straight to the SDK's brush color, not to
            // selectedColor.
            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    this, LinearLayoutManager.HORIZONTAL, false);
            colorPickerRecyclerView.setLayoutManager(layoutManager);
            colorPickerRecyclerView.setHasFixedSize(true);

            ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(this, colors);
            colorPickerAdapter.setOnColorPickListener(new ColorPickerAdapter.OnColorPickListener() {
                @Override
                public void onColorPick(int colorCode) {
                    photoEditorSdk.setBrushColor(colorCode);
                }
            });
            colorPickerRecyclerView.setAdapter(colorPickerAdapter);
        } else {
            setToolsVisibility(View.VISIBLE);
            colorPickerRecyclerView.setVisibility(View.GONE);
            doneDrawingView.setVisibility(View.GONE);
            eraseDrawingView.setVisibility(View.GONE);
        }
    }

    /**
     * The single point where typed text reaches the SDK; both popups' Done buttons call it.
     */
    private void addText(String text, int colorCode) {
        photoEditorSdk.addText(text, colorCode);
    }

    /**
     * Returns true only for non-null text that is not the literal "null" and is not blank once
     * trimmed. For example, "  " and "null" give false, while " hi " gives true. An exception is
     * logged and gives false.
     */
    private boolean isNonEmptyString(String text) {
        boolean flag = false;
        try {
            if (text != null && !text.equals("null") && !text.trim().equals(""))
                flag = true;
        } catch (Exception e) {
            Logger.AppLogger.error("Error in stringIsNotEmpty ", e);
        }
        return flag;
    }


    /**
     * Switches the two shadows and both toolbar containers together. Brush mode and saving use it
     * so that no half of the chrome stays visible.
     */
    private void setToolsVisibility(int status) {
        topShadow.setVisibility(status);
        topParentLayout.setVisibility(status);
        bottomShadow.setVisibility(status);
        bottomParentLayout.setVisibility(status);
    }

    /**
     * Only the pair ("", -1), which the Add Text button passes, opens the template dialog.
     * Anything else opens the custom popup prefilled, for example ("", a black color code) opens
     * an empty custom box. A null text throws inside the try, so it is logged and no popup opens.
     */
    private void openAddTextPopup(String text, int textColorCode) {
        try {
            if (text.equalsIgnoreCase("") && textColorCode == -1) //If default values are supplied
                showTextTemplatesDialog(text, textColorCode);
            else
                openCustomTextPopup(text, textColorCode);
        } catch (Exception e) {
            Logger.AppLogger.error("error in openAddTextPopupWindow ", e);
        }
    }

    /**
     * Uses the same layout as openCustomTextPopup, prefilled with a template text. The keyboard is
     * toggled once the popup shows, when its view has a window token.
     */
    private void showTemplateTextPopup(String text, int textColorCode) {

        try {
            // Seeds the shared color with the caller's value, so Done uses that value unless the
            // user picks another from the strip.
            selectedColor = textColorCode;
            LayoutInflater layoutInflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View addTextPopupWindowRootView = layoutInflater.inflate(
                    R.layout.add_text_popup_window, null);
            final EditText addTextEditText = addTextPopupWindowRootView.findViewById(
                    R.id.add_text_edit_text);
            TextView addTextDoneTextView = addTextPopupWindowRootView.findViewById(
                    R.id.add_text_done_tv);
            RecyclerView addTextColorPickerRecyclerView =
                    addTextPopupWindowRootView.findViewById(
                            R.id.add_text_color_picker_recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    this, LinearLayoutManager.HORIZONTAL, false);
            addTextColorPickerRecyclerView.setLayoutManager(layoutManager);
            addTextColorPickerRecyclerView.setHasFixedSize(true);
            ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(this, colors);
            addTextColorPickerRecyclerView.setAdapter(colorPickerAdapter);
            colorPickerAdapter.setOnColorPickListener(new ColorPickerAdapter.OnColorPickListener() {
                @Override
                public void onColorPick(int colorCode) {
                    Logger.AppLogger.debug("Text is  Color code while selecting :" + colorCode);
                    addTextEditText.setTextColor(colorCode);
                    selectedColor  = colorCode;
                    Logger.AppLogger.debug("Text is  Color code while selecting :" + selectedColor);
                }
            });

            // selectedColor was just set to textColorCode, so the preview turns white only for -1.
            // If Done is pressed without a pick, -1 itself reaches the SDK as the color; read as
            // an ARGB int that is 0xFFFFFFFF.
            if (isNonEmptyString(text)) {
                addTextEditText.setText(text);
                addTextEditText.setTextColor(selectedColor == -1 ? getResources().getColor(R.color.white) : selectedColor);
            }

            // A full-screen focusable popup with no background drawable, so it covers the editor
            // and receives key input while it is shown.
            textPopupWindow = new PopupWindow(this);
            textPopupWindow.setContentView(addTextPopupWindowRootView);
            textPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            textPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            textPopupWindow.setFocusable(true);
            textPopupWindow.setBackgroundDrawable(null);
            textPopupWindow.showAtLocation(addTextPopupWindowRootView,
                    Gravity.TOP, 0, 0);
            // Runs after showAtLocation, so the root view already belongs to the popup's window
            // when its token is read.
            showKeyboard(addTextPopupWindowRootView);


            // Reads the text at the moment Done is pressed and uses whatever color was set last.
            // Unlike the custom popup's Done, this one does not call hideSoftInputFromWindow
            // before it dismisses.
            addTextDoneTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.AppLogger.debug( "Text is  Color code while setting :" + selectedColor);
                    addText(addTextEditText.getText().toString(), selectedColor);
                    textPopupWindow.dismiss();
                }
            });
        } catch (Resources.NotFoundException e) {
            Logger.AppLogger.error("Error while opening openTemplateTextView ", e);
        }
    }

    /**
     * Opened empty for the "custom" dialog entry, or prefilled with the text and color of an
     * existing text view when the SDK reports an edit. Uses the same popup layout and color strip
     * as the template popup.
     */
    private void openCustomTextPopup(String text, int textColorCode) {
        try {
            selectedColor = textColorCode;
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View addTextPopupWindowRootView =
                    layoutInflater.inflate(R.layout.add_text_popup_window, null);
            final EditText addTextEditText = addTextPopupWindowRootView.findViewById(
                    R.id.add_text_edit_text);
            TextView addTextDoneTextView = addTextPopupWindowRootView.findViewById(
                    R.id.add_text_done_tv);
            RecyclerView addTextColorPickerRecyclerView =
                    addTextPopupWindowRootView.findViewById(
                            R.id.add_text_color_picker_recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    this, LinearLayoutManager.HORIZONTAL, false);
            addTextColorPickerRecyclerView.setLayoutManager(layoutManager);
            addTextColorPickerRecyclerView.setHasFixedSize(true);
            ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(this, colors);
            addTextColorPickerRecyclerView.setAdapter(colorPickerAdapter);
            colorPickerAdapter.setOnColorPickListener(new ColorPickerAdapter.OnColorPickListener() {
                @Override
                public void onColorPick(int colorCode) {
                    addTextEditText.setTextColor(colorCode);
                    selectedColor  = colorCode;
                }
            });

            if (isNonEmptyString(text)) {
                addTextEditText.setText(text);
                // Same fallback as in the template popup, but read from the parameter, which
                // equals selectedColor at this point.
                addTextEditText.setTextColor(textColorCode == -1 ? getResources().getColor(R.color.white) : textColorCode);
            }

            // Focus is requested before the popup shows, so the forced keyboard below types into
            // this field.
            addTextEditText.requestFocus();
            textPopupWindow = new PopupWindow(this);
            textPopupWindow.setContentView(addTextPopupWindowRootView);
            textPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            textPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            textPopupWindow.setFocusable(true);
            textPopupWindow.setBackgroundDrawable(null);
            textPopupWindow.showAtLocation(addTextPopupWindowRootView,
                    Gravity.TOP, 0, 0);


            final InputMethodManager inputMethodManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED is applied through the global toggle, not through a window token, so it
            // does not depend on the popup's window being attached yet.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            // The order is: add the text with the last chosen color, hide the keyboard using the
            // Done view's token while it is still attached, then dismiss the popup.
            addTextDoneTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addText(addTextEditText.getText().toString(), selectedColor);
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    textPopupWindow.dismiss();
                }
            });
        } catch (Resources.NotFoundException e) {
            Logger.AppLogger.error("Error while opening custom textbox ", e);
        }
    }

    /**
     * Must run only once permissions are in place; onCreate or onRequestPermissionsResult calls
     * it. Any exception stops the rest of setup and is only logged, leaving the screen partly
     * wired.
     */
    private void initEditor() {
        try {
            /**
             * Code to remove Titlebar
             */
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            // Android requires window features to be requested before content is set, so this and
            // the fullscreen flag must stay ahead of setContentView.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            setContentView(R.layout.activity_photo_editor);

            // If the intent carries no extras, getExtras() returns null, and the resulting
            // exception lands in the outer catch.
            String strImagePath = getIntent().getExtras().getString("selectedImagePath");

            BitmapFactory.Options bo = new BitmapFactory.Options();
            // A sample size of 1 decodes at full resolution. decodeFile returns null for a path it
            // cannot decode, which leaves the image view empty.
            bo.inSampleSize = 1;
            final Bitmap selectedMainImage = BitmapFactory.decodeFile(strImagePath, bo);

            // This icon font is applied to the toolbar text views below so that their characters
            // draw as icons.
            Typeface penTypeface = Typeface.createFromAsset(this.getAssets(),
                    "Eventtus-Icons.ttf");
            emojiTypeface = Typeface.createFromAsset(this.getAssets(),
                    "emojione-android.ttf");

            BrushDrawingView brushDrawingView = findViewById(R.id.drawing_view);
            colorPickerRecyclerView = findViewById(
                    R.id.drawing_view_color_picker_recycler_view);
            parentImageLayout = findViewById(R.id.parent_image_rl);
            TextView photoEditorCloseTextView = findViewById(R.id.close_tv);
            TextView photoEditorAddTextView = findViewById(R.id.add_text_tv);
            TextView photoEditorAddPencilView = findViewById(R.id.add_pencil_tv);
            RelativeLayout deleteTextViewRelativeLayout = findViewById(
                    R.id.delete_rl);
            TextView deleteTextView = findViewById(R.id.delete_tv);
            ImageView photoEditorAddImageEmojiImageView = findViewById(
                    R.id.add_image_emoji_tv);
            undoTextView = findViewById(R.id.undo_tv);
            undoTextLabelView = findViewById(R.id.undo_text_tv);
            doneDrawingView = findViewById(R.id.done_drawing_tv);
            eraseDrawingView = findViewById(R.id.erase_drawing_tv);
            TextView photoEditorClearAllTextView = findViewById(R.id.clear_all_tv);
            TextView photoEditorClearAllTextLabelView = findViewById(R.id.clear_all_text_tv);
            TextView photoEditorGoToNextScreenTextView =
                    findViewById(R.id.go_to_next_screen_tv);
            ImageView photoEditImageView = findViewById(R.id.photo_edit_iv);
            slidingLayout = findViewById(R.id.sliding_layout);
            topShadow = findViewById(R.id.top_shadow);
            topParentLayout = findViewById(R.id.top_parent_rl);
            bottomShadow = findViewById(R.id.bottom_shadow);
            bottomParentLayout = findViewById(R.id.bottom_parent_rl);
            progressBar = findViewById(R.id.progressBar3);
            ViewPager photoEditorViewPager = findViewById(R.id.image_emoji_view_pager);

            com.viewpagerindicator.PageIndicator pageIndicator = (com.viewpagerindicator.PageIndicator) findViewById(
                    R.id.image_emoji_indicator);

            photoEditImageView.setImageBitmap(selectedMainImage);

            photoEditorCloseTextView.setTypeface(penTypeface);
            photoEditorAddTextView.setTypeface(penTypeface);
            undoTextView.setTypeface(penTypeface);
            photoEditorClearAllTextView.setTypeface(penTypeface);
            photoEditorGoToNextScreenTextView.setTypeface(penTypeface);
            deleteTextView.setTypeface(penTypeface);

            // List order fixes the page indexes: 0 is the image fragment and 1 is the emoji
            // fragment. The page listener and the startup timer cast by these positions, and the
            // adapter's fixed count of 2 relies on this list size.
            final List<Fragment> pages = new ArrayList<>();
            pages.add(new ImageFragment());
            pages.add(new EmojiFragment());

            FragmentsPagerAdapter adapter = new FragmentsPagerAdapter(getSupportFragmentManager(), pages);
            photoEditorViewPager.setAdapter(adapter);
            // With only two pages, a limit of 5 keeps both fragments alive, so their recycler
            // views are not torn down when the other page shows.
            photoEditorViewPager.setOffscreenPageLimit(5);
            pageIndicator.setViewPager(photoEditorViewPager);

            // The SDK is handed the container, the image view as the base layer, the delete target
            // and the brush view. Registering this activity routes the add, remove, edit and drag
            // callbacks to the methods below.
            photoEditorSdk = new PhotoEditorSDK.PhotoEditorSDKBuilder(PhotoEditorActivity.this)
                    .parentView(parentImageLayout)
                    .childView(photoEditImageView)
                    .deleteView(deleteTextViewRelativeLayout)
                    .brushDrawingView(brushDrawingView)
                    .buildPhotoEditorSDK();
            photoEditorSdk.setOnPhotoEditorSDKListener(this);

            // lets the sliding panel scroll the list of the page that is shown
            photoEditorViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {

                    switch (position) {
                        case 1: {
                            slidingLayout.setScrollableView(((EmojiFragment) pages.get(position)).recyclerView);
                        }
                        break;
                        case 0: {
                            slidingLayout.setScrollableView(((ImageFragment) pages.get(position)).recyclerView);
                        }
                    }

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            photoEditorCloseTextView.setOnClickListener(this);
            photoEditorAddImageEmojiImageView.setOnClickListener(this);
            photoEditorAddTextView.setOnClickListener(this);
            photoEditorAddPencilView.setOnClickListener(this);
            undoTextView.setOnClickListener(this);
            undoTextLabelView.setOnClickListener(this);
            doneDrawingView.setOnClickListener(this);
            eraseDrawingView.setOnClickListener(this);
            photoEditorClearAllTextView.setOnClickListener(this);
            photoEditorClearAllTextLabelView.setOnClickListener(this);
            photoEditorGoToNextScreenTextView.setOnClickListener(this);
            // There are twelve colors, and the pickers show them in this order. The list is built
            // after the click listeners, so it only exists once initEditor reaches this point.
            colors = new ArrayList<>();
            colors.add(getResources().getColor(R.color.black));
            colors.add(getResources().getColor(R.color.blue_color_picker));
            colors.add(getResources().getColor(R.color.brown_color_picker));
            colors.add(getResources().getColor(R.color.green_color_picker));
            colors.add(getResources().getColor(R.color.orange_color_picker));
            colors.add(getResources().getColor(R.color.red_color_picker));
            colors.add(getResources().getColor(R.color.red_orange_color_picker));
            colors.add(getResources().getColor(R.color.sky_blue_color_picker));
            colors.add(getResources().getColor(R.color.violet_color_picker));
            colors.add(getResources().getColor(R.color.white));
            colors.add(getResources().getColor(R.color.yellow_color_picker));
            colors.add(getResources().getColor(R.color.yellow_green_color_picker));

            // onPageSelected does not fire for the page shown first, so this one-shot 500 ms timer
            // (its ticks do nothing) attaches the image page's list to the panel. The delay gives
            // the fragment time to be created, and a failure is only logged.
            new CountDownTimer(500, 100) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    try {
                        slidingLayout.setScrollableView(((ImageFragment) pages.get(0)).recyclerView);
                    } catch (Exception e) {
                        Logger.AppLogger.error("Error in onFinish() ", e);
                    }
                }
            }.start();

            try {
                hideHandler = new Handler();

                // Keeps the screen awake while editing. The first hide of the system bars is
                // scheduled one second later.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                hideHandler.postDelayed(hideRunnable, 1000);
            } catch (Exception e) {
                Logger.AppLogger.warn("Exception in setting flag ");
            }

            try {
                setImmersiveMode();
            } catch (Exception e) {
                Logger.AppLogger.error("Error in hiding Navigation bar and title bar ", e);
            }

        } catch (Exception e) {
            Logger.AppLogger.error("Exception in initPhotoEditorActivity ", e);
        }
    }

    /**
     * On API 19 and up, applies the full immersive flags and registers this activity for
     * visibility changes, which drives the re-hide timer. On API 14 to 18 it only hides the
     * navigation bar, which the system brings back at the next touch.
     */
    private void setImmersiveMode() {
        /**
         * Hides navigation bar
         */
        try {
            Logger.AppLogger.debug("Setting up immersive mode");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                hideSystemControls();


                this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                        (this);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } catch (Exception e) {
            Logger.AppLogger.error("Unable to hide navigation bar. ", e);
        }
    }

    /**
     * With SYSTEM_UI_FLAG_IMMERSIVE (not the sticky variant), bars revealed by a swipe stay
     * visible until the flags are applied again. That is why hideRunnable calls this method.
     */
    private void hideSystemControls() {
        try {
            this.getWindow().getDecorView().setSystemUiVisibility
                    (
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE);


        } catch (Exception e) {
            Logger.AppLogger.error("Exception in hiding controlls : ", e);
        }
    }

    /**
     * Hides the undo controls with INVISIBLE, keeping their layout space, whereas
     * onRemoveViewListener uses GONE when the count drops to zero.
     */
    private void clearAllViews() {
        photoEditorSdk.clearAllViews();
        undoTextView.setVisibility(View.INVISIBLE);
        undoTextLabelView.setVisibility(View.INVISIBLE);
    }

    /**
     * The undo controls are hidden here only when viewUndo returns false. After a true result they
     * stay visible until onRemoveViewListener reports zero views.
     */
    private void undoLastView() {
        boolean isUndoSuccessful = photoEditorSdk.viewUndo();
        if (!isUndoSuccessful) {
            undoTextView.setVisibility(View.INVISIBLE);
            undoTextLabelView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Delegates to the SDK while brush mode is active; the Erase control is only visible in that
     * mode.
     */
    private void eraseBrush() {
        photoEditorSdk.brushEraser();
    }

    /**
     * Before saving, shows the progress bar, hides the toolbars and re-centers the image container
     * at wrap-content size. The one-second timer defers the save until after these visibility and
     * layout changes are applied.
     */
    private void returnWithSavedImage() {
        try {
            /**
             * To hide the Text tool, Brush tool, Image tool buttons from main activity during
             * saving
             */
            progressBar.setVisibility(View.VISIBLE);
            setToolsVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            parentImageLayout.setLayoutParams(params);
            new CountDownTimer(1000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // The same file name is given to saveImage and to the next screen, so the
                    // output activity finds the file by that name. The saved path is also set as
                    // this activity's result before finish.
                    try {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("imagePath",
                                photoEditorSdk.saveImage("photoapp", "photo_cam.jpg"));
                        setResult(RESULT_OK, returnIntent);

                        Intent intent = new Intent(PhotoEditorActivity.this,ShowHtmlOutputActivity.class);
                        intent.putExtra("fileName", "photo_cam.jpg");
                        progressBar.setVisibility(View.INVISIBLE);
                        startActivity(intent);

                        finish();
                    } catch (Exception e) {
                        Logger.AppLogger.warn("Error in onFinish of PhotoEditorActivity ");
                    }
                }
            }.start();
        } catch (Exception e) {
            Logger.AppLogger.error("Error in returnBackWithSavedImage ", e);
        }
    }


    /**
     * Places a bitmap on the canvas, then collapses the sliding panel if it exists so the panel no
     * longer covers the image.
     */
    public void addImage(Bitmap bitmap) {
        try {
            photoEditorSdk.addImage(bitmap);
            if (slidingLayout != null)
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places an emoji using the font loaded in initEditor, then collapses the panel the same way
     * addImage does.
     */
    public void addEmoji(String emojiName) {
        try {
            photoEditorSdk.addEmoji(emojiName, emojiTypeface);
            if (slidingLayout != null)
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This dialog class allows user to select different text types, till now only two are given
     *
     * @param text           -> string value to be displayed as text
     * @param textColorCode  -> color of selected text
     */
    public void showTextTemplatesDialog(final String text, final int textColorCode) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            // The list has two entries: one template sentence and "custom". The chosen entry
            // decides which popup opens.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item);
            adapter.add("We welcome you to the acme family");
            adapter.add("custom");
            alert.setTitle("Text Templates");
            alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // "custom" is matched without regard to case and opens an empty custom popup.
                    // Any other entry opens the template popup prefilled with that entry. The
                    // caller's color passes through, which is -1 from the Add Text button.
                    if (adapter.getItem(which).equalsIgnoreCase("custom"))
                        openCustomTextPopup("", textColorCode);
                    else
                        showTemplateTextPopup(adapter.getItem(which), textColorCode);
                }
            });

            alert.show();
        } catch (Exception e) {
            Logger.AppLogger.error("Erroe while opening Template dialog ", e);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        try {
            // Repeats onCreate's check on every resume and asks again whenever any requested
            // permission is missing.
            if (!PermissionHelper.checkPermissions(this, PermissionHelper.getRequestedPermissions(this)))
                PermissionHelper.askPermissions(this);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, "NameNotFoundException in onResume ", e);
        } catch (Exception e) {
            Log.e(logTag, "Exception in onResume ", e);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // When a permission is missing, the editor is not built here;
            // onRequestPermissionsResult builds it after the user grants everything.
            if (!PermissionHelper.checkPermissions(this, PermissionHelper.getRequestedPermissions(this)))
                PermissionHelper.askPermissions(this);
            else {
                Logger.AppLogger.info("onCreate initPhotoEditorActivity");
                initEditor();

            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, "NameNotFoundException in onCreate ", e);
        } catch (Exception e) {
            Log.e(logTag, "Exception in onCreate ", e);
        }
    }

    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
        try {
            // Any positive count brings the undo controls back. The switch below only logs the
            // kind of view added.
            if (numberOfAddedViews > 0) {
                undoTextView.setVisibility(View.VISIBLE);
                undoTextLabelView.setVisibility(View.VISIBLE);
            }
            switch (viewType) {
                case BRUSH_DRAWING:
                    Log.i("BRUSH_DRAWING", "onAddViewListener");
                    break;
                case EMOJI:
                    Log.i("EMOJI", "onAddViewListener");
                    break;
                case IMAGE:
                    Log.i("IMAGE", "onAddViewListener");
                    break;
                case TEXT:
                    Log.i("TEXT", "onAddViewListener");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.AppLogger.error("Error in onAddViewListener ", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.AppLogger.info("PhotoEditor on destroy");
        try {
            // The pending hide is removed before the handler reference is dropped, so the hide
            // does not run against this activity's window after destroy.
            if (photoEditorSdk != null) photoEditorSdk = null;
            if (hideHandler != null) {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler = null;
            }
            if (slidingLayout != null)
                slidingLayout = null;
            if (parentImageLayout != null) {
                parentImageLayout.invalidate();
                parentImageLayout = null;
            }


        } catch (Exception e) {
            Logger.AppLogger.error("Error in Photo Editor ondestroy.", e);
        }
    }

    @Override
    public void onBackPressed() {
        Logger.AppLogger.debug("Back press clicked ");
        try {
            // The popup is dismissed first. An expanded panel is then collapsed instead of
            // leaving, and only when the panel is not expanded does the press reach the default
            // back handling.
            if (textPopupWindow != null && textPopupWindow.isShowing())
                textPopupWindow.dismiss();

            if (slidingLayout != null && slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED))
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            else
                super.onBackPressed();
        } catch (Exception e) {
            Logger.AppLogger.error("Error in hiding SlidingUpPanel window ", e);
        }
    }

    /**
     * The page count is fixed at 2, so the list must hold at least two fragments. A null list
     * makes getItem return null.
     */
    private class FragmentsPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        FragmentsPagerAdapter(FragmentManager supportFragmentManager,
                              List<Fragment> fragments) {
            super(supportFragmentManager);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            if (this.fragments == null)
                return null;
            else
                return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Close calls the superclass back handling directly, skipping this class's popup and
            // panel checks. Undo and clear each respond to both their icon and their label.
            if (v.getId() == R.id.close_tv) {
                super.onBackPressed();
            } else if (v.getId() == R.id.add_image_emoji_tv) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            } else if (v.getId() == R.id.add_text_tv) {
                openAddTextPopup("", -1);
            } else if (v.getId() == R.id.add_pencil_tv) {
                setBrushMode(true);
            } else if (v.getId() == R.id.done_drawing_tv) {
                setBrushMode(false);
            } else if ((v.getId() == R.id.clear_all_tv) || (v.getId() == R.id.clear_all_text_tv)) {
                clearAllViews();
            } else if ((v.getId() == R.id.undo_text_tv) || (v.getId() == R.id.undo_tv)) {
                undoLastView();
            } else if (v.getId() == R.id.erase_drawing_tv) {
                eraseBrush();
            } else if (v.getId() == R.id.go_to_next_screen_tv) {
                returnWithSavedImage();
            }
        } catch (Exception e) {
            Logger.AppLogger.error("Error in onClick Photoeditior activity ", e);
        }
    }

    @Override
    public void onEditTextChangeListener(String text, int colorCode) {
        Logger.AppLogger.debug("Edit text changed ");
        openAddTextPopup(text, colorCode);
    }

    @Override
    public void onRemoveViewListener(int numberOfAddedViews) {
        Log.i(logTag, "onRemoveViewListener");
        // Only a count of exactly zero hides the undo controls; a nonzero count leaves them as
        // they are.
        if (numberOfAddedViews == 0) {
            try {
                undoTextView.setVisibility(View.GONE);
                undoTextLabelView.setVisibility(View.GONE);
            } catch (Exception e) {
                Logger.AppLogger.error("Error in onRemoveViewListener ", e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled. An empty grantResults, which Android gives when the
        // request is interrupted, leaves the screen unchanged.
        if (requestCode == 1) {
            try {
                if (grantResults.length > 0) {
                    List<Integer> deniedPermissionPos = new ArrayList<>();
                    int i = 0;
                    for (String permission : permissions) {
                        // Collects the positions of the denied permissions. initEditor runs only
                        // when there are none.
                        boolean denied = grantResults[i] != PackageManager.PERMISSION_GRANTED;
                        if (denied)
                            deniedPermissionPos.add(i);
                        i++;
                    }
                    if (deniedPermissionPos.size() != 0) {
                        boolean permissionGranted = true;
                        for (int position : deniedPermissionPos) {
                            if (grantResults[position] != PackageManager.PERMISSION_GRANTED) {
                                permissionGranted = false;
                                break;
                            }
                        }
                        // Without its permissions the editor can't be built, so the user is told
                        // and it closes instead of staying blank.
                        if (!permissionGranted) {
                            Toast.makeText(this, "Permissions are required to use this app", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        // Records the grant in PermissionHelper's static flag before the editor is
                        // built.
                        PermissionHelper.granted = true;
                        initEditor();
                    }
                }
            } catch (Exception e) {
                Logger.AppLogger.error("Error in onRequestPermission ", e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) {
        try {
            // Only logs which kind of view started moving; nothing else reacts to the start of a
            // drag.
            switch (viewType) {
                case BRUSH_DRAWING:
                    Log.i("BRUSH_DRAWING", "onStartViewChangeListener");
                    break;
                case EMOJI:
                    Log.i("EMOJI", "onStartViewChangeListener");
                    break;
                case IMAGE:
                    Log.i("IMAGE", "onStartViewChangeListener");
                    break;
                case TEXT:
                    Log.i("TEXT", "onStartViewChangeListener");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.AppLogger.error("Error in onStartViewChangeListener ", e);
        }
    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {
        try {
            // Only logs which kind of view stopped moving.
            switch (viewType) {
                case BRUSH_DRAWING:
                    Log.i("BRUSH_DRAWING", "onStopViewChangeListener");
                    break;
                case EMOJI:
                    Log.i("EMOJI", "onStopViewChangeListener");
                    break;
                case IMAGE:
                    Log.i("IMAGE", "onStopViewChangeListener");
                    break;
                case TEXT:
                    Log.i("TEXT", "onStopViewChangeListener");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.AppLogger.error("Error in onStopViewChangeListener ", e);
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int flags) {
        // A clear fullscreen bit means the bars are showing. Any pending hide is then replaced
        // with one four seconds out, so a swipe that reveals the bars gets them hidden again four
        // seconds later.
        boolean isVisible = (flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;


        if (isVisible) {
            try {
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler.postDelayed(hideRunnable, 4000);

            } catch (Exception e) {
                Logger.AppLogger.error("Exception in setting immersive mode ", e);
            }
        }
    }
}
