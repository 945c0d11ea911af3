/*
 * Sends analytics events to Flurry and echoes each one to the debug log under the tag
 * "FlurryTracker". The constants are page names passed to logEvent, and their text is sent
 * unchanged as the event name. logShareEvent and logDoctor instead send fixed event names carrying
 * a single parameter keyed "which".
 */
package com.selverel.galderma.utils;

import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryTracker {

	/**
	 * Each value is the exact event name sent. WelcomeLayoutAgeMe and WelcomeLayoutTryOn send
	 * AgeMe and TryOn when their views are created.
	 */
	public final static String AgeMe = "Age Me Page";
	public final static String TryOn = "Try On Page";
	public final static String Share = "Share The App";
	public final static String ModelGenderSelection = "Model Gender Selection Page";
	public final static String ModelAreaSelection = "Model Area Selection Page";
	public final static String AgeMeSimulation = "Age Me Simulation Page";
	public final static String TryOnArea = "Try On Area Selection Page";
	public final static String TryOnSimulation = "Try On Simulation Page";
	public final static String Add3DImage = "Add 3D Image Page";
	public final static String PhotoQualityAdjust = "Photo Quality Adjust Page";
	public final static String UploadImage = "Upload Image Page";
	public final static String MyGallery = "My Gallery Page";
	public final static String LandscapeTryOn = "Landscape Try On Simulation Page";
	public final static String TermsOfUse = "Terms of Use Page";
	public final static String PrivacyPolicy = "Privacy Policy Page";
	public final static String TreatmentTracker = "Treatment Tracker Page"; 
	public final static String TreatmentReminder = "Treatment Reminder Page";
	public final static String TreatmentQuestionnaire = "Treatment Questionnaire Page";
	public final static String DiscountRewards = "Discount Rewards Page";
	public final static String ProductsForYou = "Products For You Page";
	public final static String HowYourFaceAges = "How Your Face Ages Page";
	public final static String HowToUseThisApp = "How To Use This App Page";
	public final static String DoctorLocator = "Doctor Locator Page";
	public final static String PrescribingInfo = "Prescribing Info Page";
	public final static String ProductISI = "Product ISI Page";
	
	/**
	 * Package-private; every member is static, so no instance is needed.
	 */
	FlurryTracker() {
	}
	
	/**
	 * Logs first, then forwards the page name unchanged as the event name.
	 */
	public static void logEvent(String pageName) {
		Log.d("FlurryTracker", pageName);
		FlurryAgent.logEvent(pageName);
	}

	/**
	 * For example, logShareEvent("email") sends "ShareEvent" with which=email.
	 */
	public static void logShareEvent(String where) {
		Map<String, String> article = new HashMap<String, String>();
		article.put("which", where);
		Log.d("FlurryTracker", where);
		FlurryAgent.logEvent("ShareEvent", article);
	}
	/**
	 * Sent as "DoctorSelected" with the practice name under the same key "which".
	 */
	public static void logDoctor(String practiceName) {
		Map<String, String> article = new HashMap<String, String>();
		article.put("which", practiceName);
		Log.d("FlurryTracker", practiceName);
		FlurryAgent.logEvent("DoctorSelected", article);
	}
}
