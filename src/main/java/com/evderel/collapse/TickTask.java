package com.evderel.collapse;

import java.util.TimerTask;

// A timer task that ticks the game screen while it is running.
public class TickTask extends TimerTask
{
	/**
	 * Starts false, so scheduled runs do nothing until resume. Pausing skips ticks without
	 * cancelling the task.
	 */
	private boolean running;
	
	private GameScreen controller;
	
	public TickTask(GameScreen controller)
	{
		this.controller = controller;
		running = false;
	}
	
	public void log(String s)
	{
		System.out.println(s);
	}
	
	public void pause()
	{
		running = false;
	}
	
	public void resume()
	{
		running = true;
	}

	public void run()
	{
		if (running)
		{
			controller.tick();
		}
		
	}
}
