/*
 * Drives RichInputActivity through its real views under Robolectric and checks the LocalResult it
 * returns or keeps. open builds and resumes an activity into controller and a. idle advances the
 * paused main looper's clock, which also moves SystemClock, so record measures voice length from
 * it. pickImage and record reproduce a gallery pick and a recording through the panels. Tests that
 * reopen with the same edit code rely on state kept between activities within one test.
 */
package com.fm1031.app.activity.common;

import static com.fm1031.app.activity.common.AbsRichInputActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.czfw.app.R;
import com.fm1031.app.activity.faq.SelectMyAdrress;
import com.fm1031.app.util.net.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import regeo.RegeoStandIn;

@RunWith(RobolectricTestRunner.class)
public class RichInputActivityTest {
  /**
   * Kept so tests can pause, destroy or recreate the same activity; open replaces it.
   */
  private ActivityController<RichInputActivity> controller;

  private RichInputActivity a;

  private void open(Intent intent) {
    // setup runs create, start and resume, so views and listeners are ready on return.
    controller = Robolectric.buildActivity(RichInputActivity.class, intent).setup();
    a = controller.get();
  }

  private static Intent editCode(long code) {
    return new Intent().putExtra(EXTRA_EDIT_CODE, code);
  }

  private void idle(int millis) {
    // idle(0) runs only tasks already due, without moving the clock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private View view(int id) {
    return a.findViewById(id);
  }

  private View child(int id, int index) {
    ViewGroup group = (ViewGroup) view(id);
    // Negative indexes count from the end: -1 with three children gives index 2.
    return group.getChildAt(index < 0 ? group.getChildCount() + index : index);
  }

  private EditText editor() {
    return (EditText) view(R.id.rich_input_editor);
  }

  private TextView badge(int buttonId) {
    // BadgeView puts the button in a FrameLayout as child 0 and the badge as child 1.
    return (TextView) ((ViewGroup) view(buttonId).getParent()).getChildAt(1);
  }

  private String addr() throws InterruptedException {
    TextView text = (TextView) view(R.id.rich_input_addr_text);
    // Polls up to 200 times while the text is empty, with 50 ms of real sleep each time and due
    // main-looper tasks run in between. Afterwards it returns whatever text is there.
    for (int i = 0; i < 200 && text.length() == 0; i++) {
      Thread.sleep(50);
      idle(0);
    }
    return text.getText().toString();
  }

  private LocalResult submit() {
    view(R.id.nav_right_btn).performClick();
    assertEquals(RESULT_OK, shadowOf(a).getResultCode());
    return shadowOf(a).getResultIntent().getParcelableExtra(EXTRA_RESULT);
  }

  private String pickImage() throws Exception {
    // The inserted MediaStore row gives a content URI to return as the pick result.
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DISPLAY_NAME, "img.jpg");
    Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    view(R.id.rich_input_btn_image).performClick();
    // The last child of the image selector is the add tile.
    child(R.id.rich_input_image_selector, -1).performClick();
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, RESULT_OK,
        new Intent().setData(uri));
    // Reads the picked path back from the activity and creates an empty file there, so the path
    // exists on disk; createNewFile returns false, failing the assertion, if the file already
    // existed.
    List<String> paths = a.getLocalResult().mImagePaths;
    File file = new File(paths.get(paths.size() - 1));
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    return file.getPath();
  }

  private View recordButton() {
    view(R.id.rich_input_btn_voice).performClick();
    // Child 0 of the voice panel is the record button.
    return child(R.id.rich_input_voice_selector, 0);
  }

  private String record(int seconds) {
    recordButton().performClick();
    // record(3) advances 3000 ms between the two taps, giving a length of 3.
    idle(seconds * 1000);
    recordButton().performClick();
    return a.getLocalResult().mVoicePath;
  }

  @Test
  public void opensAndDims() {
    open(null);
    // The background is null right after opening and is set only once 600 ms have passed.
    assertNull(view(R.id.rich_input_bkg).getBackground());
    idle(600);
    assertEquals(0x80000000, ((ColorDrawable) view(R.id.rich_input_bkg).getBackground()).getColor());
  }

  @Test
  public void eachButtonShowsOnlyItsPanel() {
    open(null);
    int[] buttons = {R.id.rich_input_btn_voice, R.id.rich_input_btn_image, R.id.rich_input_btn_emotion};
    int[] panels = {R.id.rich_input_voice_selector, R.id.rich_input_image_selector,
        R.id.rich_input_emotion_grid};
    for (int i = 0; i < 3; i++) {
      view(buttons[i]).performClick();
      for (int j = 0; j < 3; j++) {
        // For button i, only panel i is visible and only button i is selected.
        assertEquals(i == j, view(panels[j]).getVisibility() == View.VISIBLE);
        assertEquals(i == j, view(buttons[j]).isSelected());
      }
    }
  }

  @Test
  public void submitNeedsContentAndReturnsTypedText() {
    open(null);
    view(R.id.nav_right_btn).performClick();
    // With nothing entered, submitting shows a toast and leaves the activity open.
    assertEquals("还没有添加任何内容", ShadowToast.getTextOfLatestToast());
    assertFalse(a.isFinishing());
    editor().setText("今天");
    assertEquals("今天", submit().mText);
    assertTrue(a.isFinishing());
  }

  @Test
  public void emotionInsertedAtCursor() {
    open(null);
    editor().setText("ab");
    // The cursor sits between a and b, so grid item 1 lands there.
    editor().setSelection(1);
    view(R.id.rich_input_btn_emotion).performClick();
    GridView grid = (GridView) view(R.id.rich_input_emotion_grid);
    grid.performItemClick(null, 1, 1);
    assertEquals("a" + grid.getItemAtPosition(1) + "b", a.getLocalResult().mText);
  }

  @Test
  public void draftKeptOnCancelRestoredAndForgottenAfterSubmit() throws Exception {
    // Edit code 7 names the draft; every reopen uses the same code.
    open(editCode(7));
    editor().setText("草稿");
    String voice = record(3);
    List<String> images = Arrays.asList(pickImage(), pickImage());
    // Three images are picked but the third file is deleted, leaving two on disk.
    new File(pickImage()).delete();
    view(R.id.nav_left_btn).performClick();
    assertEquals(RESULT_CODE_CANCELED, shadowOf(a).getResultCode());
    LocalResult kept = shadowOf(a).getResultIntent().getParcelableExtra(EXTRA_RESULT_CANCELED_SUBMIT);
    // The cancelled result still lists all three paths.
    assertEquals(3, kept.mImagePaths.size());
    controller.pause().stop().destroy();

    open(editCode(7));
    assertEquals("草稿", editor().getText().toString());
    // Two thumbnails plus the add tile: only images whose files exist come back with the draft.
    assertEquals(3, ((ViewGroup) view(R.id.rich_input_image_selector)).getChildCount());
    assertEquals("2", badge(R.id.rich_input_btn_image).getText().toString());
    assertEquals(View.VISIBLE, badge(R.id.rich_input_btn_voice).getVisibility());
    LocalResult result = submit();
    assertEquals(images, result.mImagePaths);
    assertEquals(voice, result.mVoicePath);
    assertEquals(3, result.mVoiceLength);
    controller.pause().stop().destroy();
    // Once submitted and destroyed, the voice file is gone and code 7 reopens empty.
    assertFalse(new File(voice).exists());
    open(editCode(7));
    assertEquals("", editor().getText().toString());
  }

  @Test
  public void defaultContentShownAndCancelWithoutEditCode() {
    LocalResult content = new LocalResult();
    content.mText = "默认";
    open(new Intent().putExtra(EXTRA_DEFAULT_CONTENT, content));
    assertEquals("默认", editor().getText().toString());
    // A tap on the background cancels with RESULT_CANCELED when no edit code was given.
    view(R.id.rich_input_bkg).performClick();
    assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
    assertTrue(a.isFinishing());
  }

  @Test
  public void switchesHideVoiceImageAndAddress() {
    open(new Intent().putExtra(EXTRA_SELECT_VOICE, false).putExtra(EXTRA_SELECT_IMAGE, false)
        .putExtra(EXTRA_SELECT_ADDR, false));
    for (int id : new int[] {R.id.rich_input_btn_voice, R.id.rich_input_voice_selector,
        R.id.rich_input_btn_image, R.id.rich_input_image_selector, R.id.rich_input_addr_layout}) {
      assertEquals(View.GONE, view(id).getVisibility());
    }
    assertEquals(View.VISIBLE, view(R.id.rich_input_btn_emotion).getVisibility());
  }

  @Test
  public void selectorTakesLastKeyboardHeightOrHalfTheScreen() {
    open(null);
    int screen = a.getResources().getDisplayMetrics().heightPixels;
    // On an 800 px screen this is 400 with nothing stored. Storing 267 under last_keyboard_height,
    // the key SoftKeyboardStateHelper writes, makes the next open use 267.
    assertEquals(screen / 2, view(R.id.rich_input_selector_container).getLayoutParams().height);
    PreferenceManager.getDefaultSharedPreferences(a).edit()
        .putInt("last_keyboard_height", screen / 3 + 1).commit();
    open(null);
    assertEquals(screen / 3 + 1, view(R.id.rich_input_selector_container).getLayoutParams().height);
  }

  @Test
  public void recreationKeepsText() {
    open(null);
    editor().setText("保留");
    // recreate destroys and rebuilds the activity; the editor text must survive.
    a = controller.recreate().get();
    assertEquals("保留", submit().mText);
  }

  @Test
  public void loadingDialogShownRemessagedAndDismissed() {
    open(null);
    a.showLoadingDialog("上传中");
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The second call reuses the shown dialog, so there is one dialog with the new message.
    a.showLoadingDialog("快好了");
    idle(0);
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertTrue(dialog.isShowing());
    assertTrue(shadowOf(dialog.getWindow().getDecorView()).innerText().contains("快好了"));
    a.dismissLoadingDialog();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void addressFromLastKnownLocation() throws Exception {
    RegeoStandIn.start();
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(30.2782);
    location.setLongitude(120.1445);
    // The fix must be in place before open.
    shadowOf((LocationManager) RuntimeEnvironment.getApplication()
        .getSystemService(LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    open(null);
    assertEquals("西湖区文三路附近", addr());
    // Once the address arrives, the progress view is gone.
    assertEquals(View.GONE, view(R.id.rich_input_addr_progress).getVisibility());
    editor().setText("x");
    assertEquals("西湖区文三路附近", submit().mAddress);
  }

  @Test
  public void addressPromptWithoutLocationOrWhenSwitchedOff() throws Exception {
    RegeoStandIn.start();
    open(null);
    assertEquals("点击添加位置", addr());
    // With location_is_open false the prompt is there at once, so no polling is needed.
    PreferenceManager.getDefaultSharedPreferences(a).edit()
        .putBoolean("location_is_open", false).commit();
    open(null);
    assertEquals("点击添加位置", ((TextView) view(R.id.rich_input_addr_text)).getText().toString());
  }

  @Test
  public void pickedAddressShownAndSubmitted() throws Exception {
    open(null);
    view(R.id.rich_input_addr_layout).performClick();
    // The address row starts SelectMyAdrress for a result, and that activity's own result intent
    // is fed back.
    Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
    SelectMyAdrress select = Robolectric.buildActivity(SelectMyAdrress.class, started).setup().get();
    ((EditText) select.findViewById(R.id.select_address_input)).setText("西湖边");
    select.findViewById(R.id.select_address_confirm).performClick();
    shadowOf(a).receiveResult(started, RESULT_OK, shadowOf(select).getResultIntent());
    assertEquals("西湖边", addr());
    // Only the add tile is left, so picking an address adds no image.
    assertEquals(1, ((ViewGroup) view(R.id.rich_input_image_selector)).getChildCount());
    editor().setText("x");
    assertEquals("西湖边", submit().mAddress);
  }

  @Test
  public void imagesPickedCountedAndRemoved() throws Exception {
    open(null);
    pickImage();
    pickImage();
    assertEquals("2", badge(R.id.rich_input_btn_image).getText().toString());
    // After the first removal the second thumbnail shifts to index 0, so two taps on child 0
    // remove both.
    child(R.id.rich_input_image_selector, 0).performClick();
    child(R.id.rich_input_image_selector, 0).performClick();
    // With no images the badge is hidden.
    assertEquals(View.GONE, badge(R.id.rich_input_btn_image).getVisibility());
    String image = pickImage();
    assertEquals(Arrays.asList(image), submit().mImagePaths);
  }

  @Test
  public void voiceRecordedKeptOnPauseAndDeleted() {
    open(null);
    recordButton().performClick();
    idle(2000);
    // Pausing while recording stops it and keeps the 2 s clip; the badge then shows 1.
    controller.pause();
    String voice = a.getLocalResult().mVoicePath;
    assertEquals(2, a.getLocalResult().mVoiceLength);
    assertEquals("1", badge(R.id.rich_input_btn_voice).getText().toString());
    controller.resume();
    // Child 2 is the delete button; it removes the file and hides the badge.
    child(R.id.rich_input_voice_selector, 2).performClick();
    assertFalse(new File(voice).exists());
    assertEquals(View.GONE, badge(R.id.rich_input_btn_voice).getVisibility());
    String again = record(4);
    assertEquals(4, submit().mVoiceLength);
    assertTrue(new File(again).exists());
  }

  @Test
  public void localResultRules() {
    LocalResult r = new LocalResult();
    r.mAddress = "西湖区";
    r.mVoicePath = "/a.amr";
    // With a voice path but length 0 the result is invalid; length 2 makes it valid.
    assertFalse(r.isValid());
    r.mVoiceLength = 2;
    assertTrue(r.isValid());
    Parcel parcel = Parcel.obtain();
    r.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    // The Parcel and Gson round trips are compared through toString.
    assertEquals(r.toString(), LocalResult.CREATOR.createFromParcel(parcel).toString());
    r.mImagePaths = new java.util.ArrayList<String>(Arrays.asList("/x.jpg"));
    assertEquals(r.toString(),
        GsonUtil.json2Object(GsonUtil.objectToJson(r), LocalResult.class).toString());
  }
}
