/*
 * Lets the user build a custom group from a title, a color chosen in a dialog, and up to 30
 * hashtag tokens typed into a token text view, then stores the group through the app controller. A
 * text watcher cleans and normalizes typed text, turns finished tags into tokens and sends
 * tag-search requests to the Instagram API. The response listener fills the view's suggestion
 * adapter with the results. Token callbacks keep a count label in step with the view's objects.
 * Save errors appear in a delayed dialog that returns the save button to idle when dismissed.
 */
package com.prinetia;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dd.CircularProgressButton;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.prinetia.view.CustomTagCompletionView;
import com.prinetia.view.RoundedLetterView;
import com.prinetia.view.tokencomplete.TokenCompleteTextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that displays the custom Group edit
 */
public class CustomGroupEditActivity extends Activity implements TokenCompleteTextView.TokenListener {
	private ImageView backBtn;
	private CustomTagCompletionView tagCompletionView;
	private MaterialEditText editTitleText;
    private FloatingActionButton colorPickerBtn;
	private TextView numTagsAddedLabel;
    private CircularProgressButton saveGroupBtn;

	// regular expression that matches tokens (any alphanumeric element with '#' as prefix)
	private String tokenRegexp = "#[\\p{L}0-9_]+\\s+";
	/**
	 * Used in afterTextChanged to detect a finished tag: a '#'-word followed by at least one
	 * whitespace character, so "#sun " counts as finished but "#sun" does not.
	 */
	private Pattern tokenPattern = Pattern.compile(tokenRegexp);

	// a text cannot contain anything else than word character, spaces, '#' and ','
	private String filterRegexp = "[^\\p{L}0-9_\\s,#]";
	private Pattern filterPattern = Pattern.compile(filterRegexp);

	// every user text input must start with '#'
	private String tagStartRegexp = "(^[\\p{L}0-9_]|\\s[\\p{L}0-9_])";
	/**
	 * Matches a word character at the very start of the text or right after whitespace, which is a
	 * word not yet prefixed with '#'; the match includes that leading whitespace character when
	 * there is one.
	 */
	private Pattern tagStartPattern = Pattern.compile(tagStartRegexp);

	// a possible input is a text between '#' and the first space
	private String tagPrefixRegexp = "#[\\p{L}0-9_]+\\s?";
	/**
	 * The trailing whitespace is optional, so onTextChanged can tell a finished tag ("#ab ") from
	 * one still being typed ("#ab").
	 */
	private Pattern tagPrefixPattern = Pattern.compile(tagPrefixRegexp);

    /**
     * Default color, applied to the picker button at start and saved as it is if the user never
     * accepts a pick.
     */
    private int pickedColor = Color.parseColor("#607D8B");


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_group_edit);


		backBtn = (ImageView)findViewById(R.id.customGroupEditBackBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppController.getInstance().vibrate();
				finish();
			}
		});

        editTitleText = (MaterialEditText) findViewById(R.id.customGroupEditTitle);

        colorPickerBtn = (FloatingActionButton) findViewById(R.id.editGroupColorPickerBtn);

        // Normal and pressed colors are set to the same value, so the button shows the chosen
        // color in both states.
        colorPickerBtn.setColorNormal(pickedColor);
        colorPickerBtn.setColorPressed(pickedColor);
        colorPickerBtn.setSize(FloatingActionButton.SIZE_MINI);
        colorPickerBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final View colorDialog = getLayoutInflater().inflate(R.layout.pick_color_dialog, null);

                final RoundedLetterView roundedLetterView = (RoundedLetterView) colorDialog.findViewById(R.id.pickColorRoundedLetter);
                final LobsterPicker lobsterPicker = (LobsterPicker) colorDialog.findViewById(R.id.shadeslider);

                // The preview circle starts with the picker's current color, so it matches the
                // slider before any touch.
                int defColor = lobsterPicker.getColor();
                roundedLetterView.setBackgroundColor(defColor);

                lobsterPicker.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int newColor = lobsterPicker.getColor();

                        roundedLetterView.setBackgroundColor(newColor);
                        roundedLetterView.invalidate();

                        // Returning false leaves the touch unconsumed, so the picker still handles
                        // the drag; this listener only copies its color into the preview.
                        return false;
                    }

                });

                AppController.getInstance().vibrate();

                new MaterialDialog.Builder(CustomGroupEditActivity.this)
                        .customView(colorDialog, true)
                        .positiveText("ACCEPT")
                        .negativeText("DECLINE")
                        .positiveColorRes(R.color.steelBlueColor)
                        .negativeColorRes(R.color.steelBlueColor)
                        .contentGravity(GravityEnum.CENTER)
                        .backgroundColor(ContextCompat.getColor(CustomGroupEditActivity.this, R.color.white_background))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The accepted color is read back from the dialog's own custom
                                // view and kept in pickedColor, which the save handler later turns
                                // into hex.
                                if (dialog.getCustomView() != null) {
                                    LobsterPicker picker = (LobsterPicker) dialog.getCustomView().findViewById(R.id.shadeslider);
                                    pickedColor = picker.getColor();

                                    colorPickerBtn.setColorNormal(pickedColor);
                                    colorPickerBtn.setColorPressed(pickedColor);
                                    colorPickerBtn.invalidate();
                                }
                            }
                        })
                        .show();

            }
        });


        final Button removeTagButton = (Button) findViewById(R.id.customGroupEditRemoveTagsBtn);
        removeTagButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppController.getInstance().vibrate();

                // With the SelectDeselect click style set below, tapping a token toggles its
                // selection; this button removes every selected token, or shows a toast when none
                // is selected.
                List<String> passiveTokens = CustomGroupEditActivity.this.tagCompletionView.getSelectedTokens();

                if (passiveTokens.size() == 0) {
                    Toast t = Toast.makeText(getApplicationContext(), CustomGroupEditActivity.this.getResources().getText(R.string.edit_group_empty_deletion_msg), Toast.LENGTH_SHORT);
                    t.show();
                } else {
                    CustomGroupEditActivity.this.tagCompletionView.removeSelectedTokens();
                }

            }
        });


        saveGroupBtn = (CircularProgressButton)findViewById(R.id.customGroupEditSaveBtn);
        saveGroupBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppController.getInstance().playClickSoundEffect();
                AppController.getInstance().vibrate();

                // The title is trimmed, so a title made only of spaces counts as empty.
                String groupTitle = CustomGroupEditActivity.this.editTitleText.getText().toString().trim();

                if (groupTitle.isEmpty()) {

                    showSaveGroupErrorDialog(CustomGroupEditActivity.this.getResources().getString(R.string.edit_group_empty_title_warning), 400);
                } else {

                    // A title that an existing custom group already uses is rejected, and the
                    // title is inserted into the warning text.
                    boolean titleExists = AppController.getInstance().isCustomGroupExists(groupTitle);

                    if (titleExists) {

                        String errorTitleMsg = CustomGroupEditActivity.this.getResources().getString(R.string.edit_group_title_exists_warning);
                        String errorMsg = String.format(errorTitleMsg, groupTitle);
                        showSaveGroupErrorDialog(errorMsg, 400);

                    } else {

                        List<String> tagList = CustomGroupEditActivity.this.tagCompletionView.getObjects();

                        // Masking with 0xFFFFFF drops the alpha byte, so the default 0xFF607D8B
                        // gives "#607D8B"; %06X keeps leading zeros, so pure blue gives "#0000FF".
                        String colorHex = String.format("#%06X", (0xFFFFFF & CustomGroupEditActivity.this.pickedColor));

                        AppController.getInstance().addCustomGroup(groupTitle, colorHex, tagList);
                        // Progress 100 puts the circular button into its completed state; the
                        // error path sets -1 instead.
                        CustomGroupEditActivity.this.saveGroupBtn.setProgress(100);
                    }
                }

            }
        });


        // initialize the 0 tag added label

        String tagAddedPattern = CustomGroupEditActivity.this.getResources().getString(R.string.edit_group_tag_count_label);
        this.numTagsAddedLabel = (TextView) findViewById(R.id.customGroupEditNumTagsAddedLabel);
        // The label starts at zero; updateChosenTagNumber later rewrites it with the same format
        // string whenever tokens change.
        this.numTagsAddedLabel.setText(String.format(tagAddedPattern, 0));

        this.editTitleText = (MaterialEditText) findViewById(R.id.customGroupEditTitle);

		// setup the tag completion view
		tagCompletionView = (CustomTagCompletionView) findViewById(R.id.customTagCompletionView);

		// Tokens must be unique and are capped at 30, and best-guess completion is turned off.
		tagCompletionView.allowDuplicates(false);

		tagCompletionView.setTokenLimit(30);

		tagCompletionView.performBestGuess(false);

		// Registering this activity as the token listener drives the add, remove and clear
		// callbacks that refresh the count label.
		tagCompletionView.setTokenListener(this);

		// Suggestions from the adapter are offered once two characters have been typed.
		tagCompletionView.setThreshold(2);

		tagCompletionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.SelectDeselect);

		tagCompletionView.allowCollapse(false);

        tagCompletionView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    // The view may grow to four lines while focused; nothing shrinks it again when
                    // focus is lost.
                    CustomGroupEditActivity.this.tagCompletionView.setMaxLines(4);
                }
            }
        });

		tagCompletionView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The stored access token is sent with every search request.
				final String currentAccessToken = AppController.getInstance().getInstagramAccessToken();

				// compile a Matcher object from tagPrefixPattern that gets updated
				// with every new change to a text box
				Matcher tagPrefixMatcher = tagPrefixPattern.matcher(s);
				// Only the first '#'-prefixed word in the whole text is considered, which is not
				// necessarily the one just typed.
				if (tagPrefixMatcher.find()) {

					String tagPrefixReplacement = tagPrefixMatcher.group().replace("#", "");

					// A search starts only with at least two characters after '#' and only while
					// the tag is unfinished; "#a" and "#ab " (or a tab or newline) send nothing, and
					// "#ab" queries "ab".
					if (tagPrefixReplacement.length() > 1 && !Character.isWhitespace(tagPrefixReplacement.charAt(tagPrefixReplacement.length() - 1))) {
						// search matching tags through the Instagram API
						String urlString = String.format(getString(R.string.instagram_api_url) + "tags/search?q=%s&access_token=%s", tagPrefixReplacement, currentAccessToken);

						// Volley delivers the parsed JSON to InstagramTagSearchResponseListener,
						// and failures go to InstagramTagSearchErrorListener.
						JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlString, new InstagramTagSearchResponseListener(), new InstagramTagSearchErrorListener());

						// A ten-second timeout with zero retries means a slow search fails once
						// instead of being sent again while the user keeps typing.
						jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

						// Adding request to request queue
						AppController.getInstance().addToRequestQueue(jsObjRequest, "IG_SEARCH_TAG");
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Each pass removes only the first disallowed character it finds, so "#a!b" loses
				// its "!"; other disallowed characters are handled on later passes.
				Matcher filterMatcher = filterPattern.matcher(s);
				if (filterMatcher.find()) {
					// remove this string from the text box
					tagCompletionView.removeText(filterMatcher.start(), filterMatcher.end());
				}

				// Runs on s after any removal above, so the match indexes refer to the cleaned
				// text.
				Matcher tagStartMatcher = tagStartPattern.matcher(s);
				if (tagStartMatcher.find()) {
					String tagStart = tagStartMatcher.group();
					int replaceStart = tagStartMatcher.start();
					int replaceEnd = tagStartMatcher.end();

					String replaceText;

					// A match after whitespace keeps it and starts one character later; "a b"
					// matches " b" at 1..3, so 2..3 becomes "#b" and gives "a #b". At the start,
					// "ab" becomes "#ab".
					if (Character.isWhitespace(tagStart.charAt(0))) {
						replaceText = "#" + tagStart.trim();
						replaceStart += 1;
					} else {
						replaceText = "#" + tagStart;
					}

					// Editing the text here changes it again, so the watcher runs once more with
					// the '#' already in place.
					tagCompletionView.getText().replace(replaceStart, replaceEnd, replaceText);
				}

				// A finished tag is moved out of the plain text into a token: "#sun " is removed
				// from the text and added as the object "#sun", which leads to onTokenAdded when
				// the view accepts it.
				Matcher tokenPatternMatcher = tokenPattern.matcher(s.toString());
				if(tokenPatternMatcher.find()) {
					String token = tokenPatternMatcher.group();
					tagCompletionView.removeText(tokenPatternMatcher.start(), tokenPatternMatcher.end());

                    String alteredToken = (token.trim().startsWith("#")) ? token.trim(): "#" + token.trim();
                    tagCompletionView.addObject(alteredToken);
				}
			}
		});

		tagCompletionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Returning false lets the view apply its default handling of editor actions.
				return false;
			}
		});

	}


	@Override
	public void onTokenAdded(Object o) {
		updateChosenTagNumber();
	}

	@Override
	public void onTokenRemoved(Object o) {
		updateChosenTagNumber();
	}

	@Override
	public void onClearTokens() {
		updateChosenTagNumber();
	}

	private void updateChosenTagNumber() {
		// The method counts the view's current objects instead of tracking each change, so an add,
		// a remove and a clear all end in the correct total.
		int numTokens = this.tagCompletionView.getObjects().size();

		String tagAddedPattern = this.getResources().getString(R.string.edit_group_tag_count_label);
		numTagsAddedLabel.setText(String.format(tagAddedPattern, numTokens));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Sets the button to its error state at once and shows the message after delay milliseconds;
	 * pressing OK returns the button to idle (progress 0), so the user can try to save again.
	 */
	private void showSaveGroupErrorDialog(CharSequence errorMsg, int delay) {
        saveGroupBtn.setProgress(-1);

        // A Handler created here posts to the main thread's looper, so the dialog is built on the
        // UI thread.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                MaterialDialog dialog = new MaterialDialog.Builder(CustomGroupEditActivity.this)
                        .neutralText("OK")
                        .contentColorRes(R.color.gray_mouse)
                        .neutralColorRes(R.color.steelBlueColor)
                        .buttonsGravity(GravityEnum.CENTER)
                        .contentGravity(GravityEnum.CENTER)
                        .backgroundColorRes(R.color.white_background)
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                saveGroupBtn.setProgress(0);
                            }
                        })
                        .build();
                dialog.setContent(errorMsg);
                dialog.show();
            }
        };
        handler.postDelayed(r, delay);
    }

	private class InstagramTagSearchResponseListener implements Response.Listener<JSONObject> {

		@Override
		public void onResponse(JSONObject response) {
			try {
				// Only meta.code 200 fills suggestions; other codes and malformed JSON leave the
				// current adapter unchanged.
				int metaCode = response.getJSONObject("meta").getInt("code");


				List<String> hashtags = new LinkedList<String>();

				switch (metaCode) {
					case 200:
						JSONArray data = response.getJSONArray("data");

						int i = 0;

						// collect at most 5 suggestions that are not already added
						while(hashtags.size() < 5 && i < data.length()) {

							JSONObject hashtagObject = data.getJSONObject(i);

							// The API names have no '#', so one is added to match the form of the
							// stored tokens.
							String hashtagName = "#" + hashtagObject.getString("name");

							if (!tagCompletionView.getObjects().contains(hashtagName)) {
								hashtags.add(hashtagName);
							}

							i++;
						}

						ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_list_item_1, hashtags);

						// Each response replaces the previous adapter with a new one.
						tagCompletionView.setAdapter(adapter);

						adapter.notifyDataSetChanged();

						break;
					default:

				}

			} catch (JSONException e) {
			}

		}

	}

	/**
	 * Errors are ignored, so the suggestion list keeps its last contents.
	 */
	private class InstagramTagSearchErrorListener implements Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
		}
	}

}
