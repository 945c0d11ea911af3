/*
 * Serializable set of time marks for the rotation phases; totalTime is computed once at
 * construction as endRotating plus 3 (23.0) and does not follow later changes to endRotating.
 */
package com.selverel.galderma.visualiser.video;

import java.io.Serializable;

public class TimeDetails  implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public double startRotatingStart =2.75 ;
	public double startRotatingEnd = 3.75;
	public double leftFacingStart=6.5;
	public double leftFacingEnd=7.5;
	public double rightFacingStart=15;
	public double rightFacingEnd=15.99;
	public double endRotating=20.0;
	public double totalTime=endRotating+3;
}
