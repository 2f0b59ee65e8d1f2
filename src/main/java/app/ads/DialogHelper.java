/*
 * Builds and shows the app's AlertDialogs: a storage error notice, a close confirmation, a color
 * picker with preset and auto-detected swatches, a rating prompt, save-format options and a text
 * editor. Results go back through four callback interfaces. Each constructor stores the context
 * and at most one listener, so a dialog that reports through a stored listener needs the matching
 * constructor. Custom dialogs inflate custom_dialog_layout and add their own layout into its
 * customPanel frame. The picker and text dialogs keep their views in fields that each call
 * replaces, so a helper tracks only its latest dialog of each kind.
 */
package app.ads;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lannerel.instasizenocrop.R;
import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.jaredrummler.android.colorpicker.ColorPickerView;

import app.util.AppUtils;

public class DialogHelper {
	private final Context context;
	/**
	 * Root view of the most recent color-picker or text dialog; showColorPicker and
	 * showTextEditDialog each reassign it.
	 */
	private View customView;
	/**
	 * Updated by the picker's change listener; each showColorPicker call points it at the new
	 * dialog's panel.
	 */
	private ColorPanelView newColorPanel;
	/**
	 * Read by the swatch handlers and the OK button, so it must refer to the picker of the dialog
	 * on screen.
	 */
	private ColorPickerView colorPicker;
	/**
	 * Editor of the latest text dialog, read by its action button.
	 */
	private EditText textInput;
	/**
	 * Set only by the OnTextEnteredListener constructor; showTextEditDialog needs it set.
	 */
	private OnTextEnteredListener textListener;
	/**
	 * Set only by the OnColorSelectedListener constructor; the picker's OK button needs it set.
	 */
	private OnColorSelectedListener colorListener;
	/**
	 * Set only by the OnFormatSelectedListener constructor; showSaveDialog skips the callback
	 * while it is null.
	 */
	private OnFormatSelectedListener formatListener;

	/**
	 * Receives true from the close button and false from the cancel button of showConfirmDialog.
	 */
	public interface OnResultListener {
		public abstract void onResult(boolean confirmed);
	}

	public interface OnColorSelectedListener {
		public abstract void onColorSelected(int color);
	}

	public interface OnTextEnteredListener {
		public abstract void onTextEntered(String text);
	}

	/**
	 * Receives JPEG or PNG, matching the save dialog's spinner position.
	 */
	public interface OnFormatSelectedListener {
		public abstract void onFormatSelected(Bitmap.CompressFormat format);
	}

	/**
	 * Static because it needs neither a listener nor helper state; the OK button only cancels the
	 * dialog.
	 */
	public static void showStorageErrorDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.storage_free_space_error_dialog_title).setMessage(
			R.string.storage_free_space_error_text);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * The dialog is not cancelable, so back press and outside touches cannot dismiss it; listener,
	 * which must be non-null, gets exactly one call from whichever button is pressed.
	 */
	public void showConfirmDialog(final OnResultListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
			context);
		builder.setMessage(R.string.close_text)
			.setCancelable(false).setPositiveButton(
			R.string.btn_close,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					listener.onResult(true);
					dialog.cancel();

				}
			}).setNegativeButton(R.string.btn_cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					listener.onResult(false);
					dialog.cancel();
				}
			});
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Shows a picker seeded with initialColor and reports a color to colorListener only on OK.
	 * alphaVisible toggles the alpha slider; colors feeds the auto-detected swatch row and then
	 * must hold at least five entries.
	 */
	public void showColorPicker(final int initialColor, final int[] colors,
			boolean removeAutoDetected, boolean alphaVisible) {
		customView = View.inflate(context, R.layout.custom_dialog_layout, null);
		View dialogView = View.inflate(context, R.layout.dialog_color_picker,
			null);
		FrameLayout panel = (FrameLayout) customView
			.findViewById(R.id.customPanel);
		panel.addView(dialogView);
		AlertDialog.Builder builder = new AlertDialog.Builder(
			context);
		builder.setView(customView)
			.setCancelable(true)
			.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Reads the picker's current color, so the last swatch tap or drag wins;
						// the cancel button reports nothing.
						colorListener.onColorSelected(colorPicker.getColor());
						dialog.cancel();
					}
				}).setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		final ColorPanelView oldColorPanel = (ColorPanelView) customView
			.findViewById(R.id.old_color_panel);
		newColorPanel = (ColorPanelView) customView
			.findViewById(R.id.new_color_panel);
		colorPicker = (ColorPickerView) customView
			.findViewById(R.id.color_picker_view);

		// Keeps the new-color panel in step with the picker; it is registered before setColor
		// below so the initial color reaches the panel.
		colorPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				newColorPanel.setColor(color);
			}
		});

		// The old panel keeps initialColor for comparison, while passing true to setColor makes
		// the picker notify the listener above, so both panels start equal.
		oldColorPanel.setColor(initialColor);
		colorPicker.setColor(initialColor, true);
		colorPicker.setAlphaSliderVisible(alphaVisible);

		// Each preset swatch loads its color resource into the picker with the callback on, which
		// also updates the new-color panel; nothing is reported until OK.
		customView.findViewById(R.id.black_color).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colorPicker.setColor(context.getResources()
						.getColor(R.color.black_color), true);
				}
			});
		customView.findViewById(R.id.white_color).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colorPicker.setColor(context.getResources()
						.getColor(R.color.white_color), true);
				}
			});
		customView.findViewById(R.id.red_color).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colorPicker.setColor(context.getResources()
						.getColor(R.color.red_color), true);
				}
			});
		customView.findViewById(R.id.orange_color).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colorPicker.setColor(context.getResources()
						.getColor(R.color.orange_color), true);
				}
			});
		customView.findViewById(R.id.green_color).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colorPicker.setColor(context.getResources()
						.getColor(R.color.green_color), true);

				}
			});
		customView.findViewById(R.id.blue_color).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colorPicker.setColor(context.getResources()
						.getColor(R.color.blue_color), true);
				}
			});
		customView.findViewById(R.id.violet_color).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colorPicker.setColor(context.getResources()
						.getColor(R.color.violet_color), true);
				}
			});

		// The auto-detected row replaces the predefined one only when colors is non-null,
		// removeAutoDetected is false and PreferenceHelper.isAutomaticBg() is true.
		if (colors != null && !removeAutoDetected
				&& PreferenceHelper.isAutomaticBg()) {
			ImageView first = (ImageView) customView.findViewById(R.id.first_color);
			ImageView second = (ImageView) customView.findViewById(R.id.second_color);
			ImageView third = (ImageView) customView.findViewById(R.id.third_color);
			ImageView fourth = (ImageView) customView.findViewById(R.id.forth_color);
			ImageView fifth = (ImageView) customView.findViewById(R.id.fifth_color);
			LinearLayout autoDetectedColors = (LinearLayout) customView.findViewById(R.id.autodetect_colors);
			LinearLayout predefinedColors = (LinearLayout) customView.findViewById(R.id.predefined_colors);
			predefinedColors.setVisibility(View.GONE);
			autoDetectedColors.setVisibility(View.VISIBLE);
			// This row carries its own black and white swatches because the predefined row that
			// holds them is hidden.
			customView.findViewById(R.id.auto_black_color).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						colorPicker.setColor(context.getResources()
							.getColor(R.color.black_color), true);
					}
				});

			customView.findViewById(R.id.auto_white_color).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						colorPicker.setColor(context.getResources()
							.getColor(R.color.white_color), true);
					}
				});
			// Swatches show and pick colors[0] through colors[4]; an array with fewer than five
			// entries throws ArrayIndexOutOfBoundsException here.
			first.setBackgroundColor(colors[0]);
			first.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colorPicker.setColor(colors[0], true);
				}
			});
			second.setBackgroundColor(colors[1]);
			second.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colorPicker.setColor(colors[1], true);
				}
			});
			third.setBackgroundColor(colors[2]);
			third.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colorPicker.setColor(colors[2], true);
				}
			});
			fourth.setBackgroundColor(colors[3]);
			fourth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colorPicker.setColor(colors[3], true);
				}
			});
			fifth.setBackgroundColor(colors[4]);
			fifth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					colorPicker.setColor(colors[4], true);
				}
			});
		}

		Dialog dialog = builder.create();
		dialog.show();
	}

	public enum RateSource {
		START_ACTIVITY, MAIN_ACTIVITY, MAIN_ACTIVITY_STAR_BUTTON, START_ACTIVITY_STAR_BUTTON
	}

	/**
	 * Prompts for a store rating. The rate button records dontshowagain and the current time under
	 * ri, then opens the store listing; rate later defers the prompt a week through RatingPrompt.
	 */
	public void showRateDialog(RateSource source) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
			context);
		builder.setTitle(R.string.rate_title).setMessage(R.string.rate_message)
			.setCancelable(true)
			.setPositiveButton(R.string.rate,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// Preferences are written before startActivity, so they stay set even
							// when no app handles the market URI and handleStoreNotFound runs
							// instead.
							PreferenceHelper.setBoolean(context, "dontshowagain", true);
							PreferenceHelper.setLong(context, "ri", System.currentTimeMillis());
							context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
						} catch (ActivityNotFoundException exception) {
							AppUtils.handleStoreNotFound(context);
						}
						dialog.cancel();
					}
				})
			.setNegativeButton(R.string.rate_later,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						RatingPrompt.deferRatingOneWeek(context);
						dialog.cancel();
					}
				});

		Dialog dialog = builder.create();
		// Runs on every cancel of this dialog: back press, outside touch, and the cancel() calls
		// that end both button handlers.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				RatingPrompt.deferRatingTwoDays(context);
			}
		});
		dialog.show();
	}

	/**
	 * Lets the user pick JPEG or PNG and a quality; the quality preference is read with a default
	 * of 95 and written back on save.
	 */
	public void showSaveDialog() {
		int currentQuality = PreferenceHelper.getInt(context, "quality", 95);
		View dialogView = View.inflate(context, R.layout.custom_dialog_layout, null);
		View saveOptions = View.inflate(context, R.layout.dialog_save, null);
		FrameLayout panel = (FrameLayout) dialogView
			.findViewById(R.id.customPanel);
		panel.addView(saveOptions);
		final TextView qualityText = (TextView) dialogView
			.findViewById(R.id.quality_text);
		final SeekBar qualitySeek = (SeekBar) dialogView
			.findViewById(R.id.quality);
		final Spinner spinner = (Spinner) dialogView
			.findViewById(R.id.format);
		// Set before setProgress because the seek bar does not call onProgressChanged when its
		// progress already equals the stored value.
		qualityText.setText(currentQuality + "%");
		qualitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				qualityText.setText(progress + "%");
			}
		});
		qualitySeek.setProgress(currentQuality);
		// Position 0 (JPEG) enables the quality slider and position 1 (PNG) disables it; any other
		// position leaves it unchanged.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view, int position,
					long id) {
				// quality only applies to JPEG (position 0)
				switch (position) {
					case 0:
						qualitySeek.setEnabled(true);
						break;

					case 1:
						qualitySeek.setEnabled(false);
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}
		});
		// The initial format follows PreferenceHelper.isInstaPng(); the PNG branch disables the
		// slider at once instead of waiting on the selection listener.
		if (!PreferenceHelper.isInstaPng()) {
			spinner.setSelection(0);
		} else {
			spinner.setSelection(1);
			qualitySeek.setEnabled(false);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
			context);
		builder.setTitle(R.string.image_save_as)
			.setView(dialogView).setCancelable(true)
			.setPositiveButton(R.string.btn_save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Any position but 1 yields JPEG.
						Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
						switch (spinner.getSelectedItemPosition()) {
							case 0:
								format = Bitmap.CompressFormat.JPEG;
								break;
							case 1:
								format = Bitmap.CompressFormat.PNG;
								break;
						}
						// Quality is stored for either format, including the disabled slider's
						// value when PNG is chosen.
						PreferenceHelper.setInt(context, "quality", qualitySeek.getProgress());
						if (formatListener != null)
							formatListener.onFormatSelected(format);

						dialog.cancel();
					}
				})
			.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * text must not be null because it is trimmed below. Requires the OnTextEnteredListener
	 * constructor.
	 */
	public void showTextEditDialog(int title, int action, String text) {
		// title and action are string resource ids for the title and the confirm button; each call
		// replaces customView and textInput.
		customView = View.inflate(context, R.layout.custom_dialog_layout, null);
		View dialogView = View.inflate(context, R.layout.dialog_textedit, null);
		FrameLayout panel = (FrameLayout) customView
			.findViewById(R.id.customPanel);
		panel.addView(dialogView);
		textInput = (EditText) customView.findViewById(R.id.textdraw);
		// The starting text goes in before the watcher is attached, so its button state is set
		// after show() below.
		textInput.append(text);
		AlertDialog.Builder builder = new AlertDialog.Builder(
			context);
		builder.setTitle(title).setView(customView).setCancelable(true)
			.setPositiveButton(action, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Reports the text untrimmed; the button is enabled only while the trimmed
					// text is non-empty.
					textListener.onTextEntered(textInput.getText().toString());
					dialog.cancel();
				}
			}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		final AlertDialog dialog = builder.create();
		// The watcher fires only on later edits, after show() has created the dialog's buttons.
		textInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// only allow confirming non-blank text
				if (s.toString().trim().length() > 0) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				} else {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		dialog.show();
		// getButton only returns the button once the dialog is shown, so the initial state is set
		// here: "  " trims to empty and disables the action, "ab" enables it.
		if (text.trim().length() > 0) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		} else {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	/**
	 * For showTextEditDialog; the color and format listeners stay null.
	 */
	public DialogHelper(Context context, OnTextEnteredListener listener) {
		super();
		this.context = context;
		this.textListener = listener;
	}

	/**
	 * For showColorPicker; the text and format listeners stay null.
	 */
	public DialogHelper(Context context, OnColorSelectedListener listener) {
		super();
		this.context = context;
		this.colorListener = listener;
	}

	/**
	 * For showSaveDialog; the text and color listeners stay null.
	 */
	public DialogHelper(Context context, OnFormatSelectedListener listener) {
		super();
		this.context = context;
		this.formatListener = listener;
	}

	/**
	 * Enough for the dialogs that take no stored listener: confirm, rate, and save without a
	 * callback.
	 */
	public DialogHelper(Context context) {
		super();
		this.context = context;
	}
}
