/*
 * Click listener that forwards every click to an Advancer's next method.
 */
package ch.miveno.android.util;

import android.view.View;

public class NextClickListener implements View.OnClickListener{
	
	private final Advancer nextAction;
	
	public NextClickListener(Advancer nextAction){
		
		this.nextAction = nextAction;
		
	}
	
	/**
	 * Shortcut that wraps the Advancer and installs it as the view's click listener.
	 */
	public static void attach(Advancer nextAction, View view){
		view.setOnClickListener(new NextClickListener(nextAction));
	}


	@Override
	public void onClick(View v) {
		nextAction.next();
	}

	public interface Advancer{
		void next();
	}

}
