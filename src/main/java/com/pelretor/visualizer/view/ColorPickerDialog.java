/*
 * A dialog preference that lets the user pick a color with a color wheel plus saturation and value
 * bars, and stores the choice as a persisted int. The static `color` is shared by every instance.
 * It is filled when the dialog is built and when it is shown, and replaced when the user confirms.
 */
package com.pelretor.visualizer.view;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.pelretor.visualizer.R;
import com.pelretor.visualizer.VisualizerActivity;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

public class ColorPickerDialog extends DialogPreference {

	private ColorPicker picker;
	
	public static int color;
	
	public ColorPickerDialog(Context context, AttributeSet attrs)
	{
		super(context, attrs);
				
		setDialogTitle(null);
		setDialogLayoutResource(R.layout.color_picker);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		setDialogIcon(null);
		
		// The preference isn't attached to its manager yet, so this gives the app default.
		color = getPersistedInt(VisualizerActivity.DEFAULT_COLOR);
	}

	@Override
	protected void onBindDialogView(View view) {
		
		picker = (ColorPicker) view.findViewById(R.id.colorPicker1);
		picker.addSaturationBar((SaturationBar) view.findViewById(R.id.SBar));
		picker.addValueBar((ValueBar) view.findViewById(R.id.valuebar));
		
		// The constructor runs before the preference can read its stored value, so it is read here.
		color = getPersistedInt(color);
		// The old center, the wheel and the new center all start at the stored color, so the
		// before and after halves match until the user changes something.
		picker.setOldCenterColor(color);
		picker.setColor(color);
		picker.setNewCenterColor(color);

		super.onBindDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		
		// When the dialog is cancelled, nothing is saved, and both the static color and the app
		// default keep their values.
		if(positiveResult) {
			
			color = picker.getColor();

			persistInt(color);
			// The confirmed color also becomes the app-wide default, so later fallbacks use it.
			VisualizerActivity.DEFAULT_COLOR = color;
		}
	}
}
