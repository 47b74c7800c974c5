/*
 * Shows a titled form holding one block of text and a single back command. Any command on it, back
 * or otherwise, returns to the midlet's menu.
 */
package com.evderel.collapse;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A very simple form to show some tips to the user.
 */
class InfoForm extends Form implements CommandListener
{
	private final AppMIDlet midlet;
	
	InfoForm(AppMIDlet midlet, String title, String content, String back)
	{	
		super(title);
		this.midlet = midlet;
		
		append(content);
		addCommand(new Command(back, Command.BACK, 1));
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		midlet.showMenu();
	}
}
