/*
 * Presents an implicit list with two toggles, sound and vibration. Choosing an item flips the
 * matching flag in Settings and rewrites that item's label. Any other command returns to the
 * screen passed to the constructor. The items sit at fixed positions 0 and 1, so the constructor's
 * append order must match SOUND_ITEM and VIBRATION_ITEM.
 */
package com.evderel.collapse;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A screen for defining the sound and vibration options.
 */
class OptionsList extends List implements CommandListener
{	
	public LocaleText messages;
	
	private final String soundLabel;
	private final String vibrationLabel;
	private final int SOUND_ITEM = 0;
	private final int VIBRATION_ITEM = 1;
	private final AppMIDlet midlet;
	private final Displayable previous;
	
	OptionsList(AppMIDlet midlet, Displayable previous)
	{
		super(LocaleText.getText(LocaleText.KEY_OPTIONS), Choice.IMPLICIT);
		this.midlet = midlet;
		this.previous = previous;
		
		messages = new LocaleText();
		soundLabel = LocaleText.getText(LocaleText.KEY_SOUND);
		String soundString = onOffText(Settings.isSoundEnabled());
		
		append(soundLabel + " " + soundString, null);
		vibrationLabel = LocaleText.getText(LocaleText.KEY_VIBRATION);
		String vibrationString = onOffText(Settings.isVibrationEnabled());
		append(vibrationLabel + " " + vibrationString, null);
		
		addCommand(new Command(
			LocaleText.getText(LocaleText.KEY_BACK), Command.BACK, 1));
		
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		// In an implicit list, choosing an item delivers SELECT_COMMAND, so this branch handles
		// the toggles. The back command, and any other command, falls through to the else branch.
		if (c == SELECT_COMMAND)
		{
			switch (getSelectedIndex())
			{
			
			case SOUND_ITEM:
				if (Settings.isSoundEnabled())
				{
					// The label is replaced by deleting and reinserting at the same index. The
					// stored setting is then flipped to match the new text.
					delete(SOUND_ITEM);
					String soundItem = LocaleText.getText(LocaleText.KEY_SOUND);
					insert(SOUND_ITEM, soundItem + " Off", null);
					Settings.setSoundEnabled(false);
				}
				else
				{
					delete(SOUND_ITEM);
					String soundItem = LocaleText.getText(LocaleText.KEY_SOUND);
					insert(SOUND_ITEM, soundItem + " On", null);
					Settings.setSoundEnabled(true);
				}
				break;					
			case VIBRATION_ITEM:
				if (Settings.isVibrationEnabled())
				{
					delete(VIBRATION_ITEM);
					String vibrationItem = LocaleText.getText(LocaleText.KEY_VIBRATION);
					insert(VIBRATION_ITEM, vibrationItem + " Off", null);
					Settings.setVibrationEnabled(false);
					// After reinserting, the vibration item is explicitly selected again. The
					// sound branch leaves the selection as the list sets it.
					setSelectedIndex(VIBRATION_ITEM, true);
				}
				else
				{
					delete(VIBRATION_ITEM);
					String vibrationItem = LocaleText.getText(LocaleText.KEY_VIBRATION);
					insert(VIBRATION_ITEM, vibrationItem + " On", null);
					Settings.setVibrationEnabled(true);		
					setSelectedIndex(VIBRATION_ITEM, true);
				}
				break;		
			}				
			
		}
		else
		{
			midlet.setDisplayable(previous);
		}
	}

	public boolean isSoundOn()
	{
		return Settings.isSoundEnabled();
	}

	public boolean isVibrationOn()
	{
		return Settings.isVibrationEnabled();
	}

	String onOffText(boolean on)
	{
		return on ? "On" : "Off";
	}

	/**
	 * Rebuilds the sound label from the current Settings value and replaces the item in place with
	 * set.
	 */
	void refreshSoundItem(boolean b)
	{
		String soundString = onOffText(Settings.isSoundEnabled());
		set(SOUND_ITEM, soundLabel + " " + soundString, null);		
	}

	/**
	 * Same as refreshSoundItem, but for the vibration item.
	 */
	void refreshVibrationItem(boolean b)
	{
		String vibrationString = onOffText(Settings.isVibrationEnabled());
		set(VIBRATION_ITEM, vibrationLabel + " " + vibrationString, null);		
	}
	
}
