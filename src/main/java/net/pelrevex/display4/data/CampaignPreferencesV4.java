/*
 * Campaign settings in the newer stored format, built only by two static factories because the
 * constructor is private and there are no setters. fromJson reads a JSON object key by key and
 * keeps the field default whenever a key is missing or JSON null. fromPreferences upgrades an
 * older CampaignPreferences by copying every value it exposes. Both factories stamp the record
 * with the running device's SCID, manufacturer and model rather than taking them from their input.
 * This format adds resumeIdleVideo, introAction and introURL, which fromPreferences fills with
 * fixed values.
 */
package net.pelrevex.display4.data;

import android.os.Build;

import java.io.Serializable;

import app.device.DeviceSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignPreferencesV4 implements Serializable {
    
	private final static long serialVersionUID = 4L;

	/**
	 * Stays -1 when the JSON has no usable CampaignID; getMediaId returns the same value.
	 */
	private int ID = -1;

	/**
	 * Never read from the input. Both factories set these from DeviceSettings.getScid(),
	 * Build.MANUFACTURER and Build.MODEL, and they have no getters, so toString is the only place
	 * they appear.
	 */
	private String targetMAC = "", deviceBrand = "", deviceModel = "";

	private String mediaExitEvent = "";

	private String liftAction = "";
	private String touchAction = "";
	private String idleAction = "";
	private String idleURL = "";
	private String liftURL = "";
	private String touchURL = "";
	private String mediaServerURL = "";
	private String liftAPP = "";
	private String touchAPP = "";
	private boolean active = false;
	private String lastEdit = "";
	private String downloadTime = "";
	private String infoType = "";
	private boolean enableMediaAudio = false;
	private boolean touchEnabled = false;
	private boolean allowMediaInterrupt = false;
	/**
	 * -1 here and campaignType 1 below are the values a JSON object without those keys leaves in
	 * place.
	 */
	private int screenOrientation = -1;
	private String scheduleFrom = "";
	private String scheduleTo = "";
	private String recurringTimeFrom = "";
	private String recurringTimeTo = "";
	private boolean defaultCampaign = false;
	private boolean touchedSameAsLifted = false;
	private int campaignType = 1;

	/**
	 * Filled from the JSON key ScreenRotation, not from a key with this field's name.
	 */
	private int campaignRotation = 0;
	private boolean dndIdle = false;
	private String mediaServerToken = "";
	private String mediaServerType = "";
	private boolean scidCampaign = false;

	/**
	 * fromJson leaves introAction as "" when its key is missing, whereas fromPreferences sets it
	 * to "disabled", so an absent intro action reads differently depending on which factory built
	 * the record.
	 */
	private boolean resumeIdleVideo = false;
	private String introAction = "";
	private String introURL = "";

	/**
	 * Private, so apart from deserialization the two static factories are the only way to build an
	 * instance.
	 */
	private CampaignPreferencesV4(){

    }

	/**
	 * Each key is read only when it is present and not JSON null, so absent keys keep the field
	 * defaults above. If a getter cannot convert a present value, it throws JSONException, which
	 * propagates; the caller gets either a fully parsed object or an exception, never a
	 * half-filled one. Keys are matched exactly as written.
	 */
	public static final CampaignPreferencesV4 fromJson(JSONObject campaignPreferenceJson) throws JSONException {

		CampaignPreferencesV4 preferences = new CampaignPreferencesV4();

		preferences.targetMAC = DeviceSettings.getScid();
		preferences.deviceBrand = Build.MANUFACTURER;
		preferences.deviceModel = Build.MODEL;

		// String fields keep "" when their key is absent, and getString gives a non-null string
		// otherwise, so this factory never leaves a string field null.
		if (campaignPreferenceJson.has("MediaExitEvent") && !campaignPreferenceJson.isNull("MediaExitEvent"))
			preferences.mediaExitEvent = campaignPreferenceJson.getString("MediaExitEvent");

		if (campaignPreferenceJson.has("LiftAction") && !campaignPreferenceJson.isNull("LiftAction"))
			preferences.liftAction = campaignPreferenceJson.getString("LiftAction");

		if (campaignPreferenceJson.has("TouchAction") && !campaignPreferenceJson.isNull("TouchAction"))
			preferences.touchAction = campaignPreferenceJson.getString("TouchAction");

		if (campaignPreferenceJson.has("IdleAction") && !campaignPreferenceJson.isNull("IdleAction"))
			preferences.idleAction = campaignPreferenceJson.getString("IdleAction");

		if (campaignPreferenceJson.has("IdleURL") && !campaignPreferenceJson.isNull("IdleURL"))
			preferences.idleURL = campaignPreferenceJson.getString("IdleURL");

		if (campaignPreferenceJson.has("LiftURL") && !campaignPreferenceJson.isNull("LiftURL"))
			preferences.liftURL = campaignPreferenceJson.getString("LiftURL");

		if (campaignPreferenceJson.has("TouchURL") && !campaignPreferenceJson.isNull("TouchURL"))
			preferences.touchURL = campaignPreferenceJson.getString("TouchURL");

		if (campaignPreferenceJson.has("MediaServerURL") && !campaignPreferenceJson.isNull("MediaServerURL"))
			preferences.mediaServerURL = campaignPreferenceJson.getString("MediaServerURL");

		if (campaignPreferenceJson.has("LiftAPP") && !campaignPreferenceJson.isNull("LiftAPP"))
			preferences.liftAPP = campaignPreferenceJson.getString("LiftAPP");

		if (campaignPreferenceJson.has("TouchAPP") && !campaignPreferenceJson.isNull("TouchAPP"))
			preferences.touchAPP = campaignPreferenceJson.getString("TouchAPP");

		// Boolean keys that are left out keep false.
		if (campaignPreferenceJson.has("Active") && !campaignPreferenceJson.isNull("Active"))
			preferences.active = campaignPreferenceJson.getBoolean("Active");

		if (campaignPreferenceJson.has("LastEdit") && !campaignPreferenceJson.isNull("LastEdit"))
			preferences.lastEdit = campaignPreferenceJson.getString("LastEdit");

		if (campaignPreferenceJson.has("DownloadTime") && !campaignPreferenceJson.isNull("DownloadTime"))
			preferences.downloadTime = campaignPreferenceJson.getString("DownloadTime");

		// CampaignID fills ID, which getID and getMediaId both return.
		if (campaignPreferenceJson.has("CampaignID") && !campaignPreferenceJson.isNull("CampaignID"))
			preferences.ID = campaignPreferenceJson.getInt("CampaignID");

		// InfoType must be a JSON object with keys "0", "1" and "2"; getJSONObject throws
		// JSONException for any other value type. Present, non-null entries are joined with commas
		// in that key order, so {"0":"zip","2":"email"} gives "zip,email". If InfoType itself is
		// missing or null, infoType stays "".
		if (campaignPreferenceJson.has("InfoType") && !campaignPreferenceJson.isNull("InfoType")) {
			// 64 is only the starting capacity; longer values grow the builder.
			StringBuilder infoTypeString = new StringBuilder(64);
			JSONObject infoTypeJSONObject = campaignPreferenceJson.getJSONObject("InfoType");

			if (infoTypeJSONObject.has("0") && !infoTypeJSONObject.isNull("0"))
				infoTypeString.append(String.format("%s", infoTypeJSONObject.getString("0")));

			if (infoTypeJSONObject.has("1") && !infoTypeJSONObject.isNull("1")) {
				// A comma goes in only after an earlier entry, so the result never starts with
				// one: {"1":"phone","2":"email"} gives "phone,email".
				if (infoTypeString.length() > 0) infoTypeString.append(',');
				infoTypeString.append(String.format("%s", infoTypeJSONObject.getString("1")));
			}

			// The object may hold none of the three keys, e.g. {} or {"0":null}; the builder then
			// stays empty and the fallback below applies.
			if (infoTypeJSONObject.has("2") && !infoTypeJSONObject.isNull("2")) {
				if (infoTypeString.length() > 0) infoTypeString.append(',');
				infoTypeString.append(String.format("%s", infoTypeJSONObject.getString("2")));
			}

			// Fall back to all info types when none is given
			preferences.infoType = (infoTypeString.length() > 0) ? infoTypeString.toString(): "zip,phone,email";
		}

		if (campaignPreferenceJson.has("EnableMediaAudio") && !campaignPreferenceJson.isNull("EnableMediaAudio"))
			preferences.enableMediaAudio = campaignPreferenceJson.getBoolean("EnableMediaAudio");

		if (campaignPreferenceJson.has("TouchEnabled") && !campaignPreferenceJson.isNull("TouchEnabled"))
			preferences.touchEnabled = campaignPreferenceJson.getBoolean("TouchEnabled");

		// The key string is AllowMediaInterupt, spelled unlike the field; has() matches it
		// exactly, so a key spelled like the field name is ignored.
		if (campaignPreferenceJson.has("AllowMediaInterupt") && !campaignPreferenceJson.isNull("AllowMediaInterupt"))
			preferences.allowMediaInterrupt = campaignPreferenceJson.getBoolean("AllowMediaInterupt");

		// getInt truncates a fractional JSON number, so 90.7 gives 90.
		if (campaignPreferenceJson.has("ScreenOrientation") && !campaignPreferenceJson.isNull("ScreenOrientation"))
			preferences.screenOrientation = campaignPreferenceJson.getInt("ScreenOrientation");

		if (campaignPreferenceJson.has("ScheduleFrom") && !campaignPreferenceJson.isNull("ScheduleFrom"))
			preferences.scheduleFrom = campaignPreferenceJson.getString("ScheduleFrom");

		if (campaignPreferenceJson.has("ScheduleTo") && !campaignPreferenceJson.isNull("ScheduleTo"))
			preferences.scheduleTo = campaignPreferenceJson.getString("ScheduleTo");

		if (campaignPreferenceJson.has("RecurringTimeFrom") && !campaignPreferenceJson.isNull("RecurringTimeFrom"))
			preferences.recurringTimeFrom = campaignPreferenceJson.getString("RecurringTimeFrom");

		if (campaignPreferenceJson.has("RecurringTimeTo") && !campaignPreferenceJson.isNull("RecurringTimeTo"))
			preferences.recurringTimeTo = campaignPreferenceJson.getString("RecurringTimeTo");

		if (campaignPreferenceJson.has("DefaultCampaign") && !campaignPreferenceJson.isNull("DefaultCampaign"))
			preferences.defaultCampaign = campaignPreferenceJson.getBoolean("DefaultCampaign");

		if (campaignPreferenceJson.has("TouchedSameAsLifted") && !campaignPreferenceJson.isNull("TouchedSameAsLifted"))
			preferences.touchedSameAsLifted = campaignPreferenceJson.getBoolean("TouchedSameAsLifted");

		// Without this key campaignType stays 1, not 0.
		if (campaignPreferenceJson.has("CampaignType") && !campaignPreferenceJson.isNull("CampaignType"))
			preferences.campaignType = campaignPreferenceJson.getInt("CampaignType");

		if (campaignPreferenceJson.has("ScreenRotation") && !campaignPreferenceJson.isNull("ScreenRotation"))
			preferences.campaignRotation = campaignPreferenceJson.getInt("ScreenRotation");

		if (campaignPreferenceJson.has("DNDIdle") && !campaignPreferenceJson.isNull("DNDIdle"))
			preferences.dndIdle = campaignPreferenceJson.getBoolean("DNDIdle");

		if (campaignPreferenceJson.has("MediaServerToken") && !campaignPreferenceJson.isNull("MediaServerToken"))
			preferences.mediaServerToken = campaignPreferenceJson.getString("MediaServerToken");

		if (campaignPreferenceJson.has("MediaServerType") && !campaignPreferenceJson.isNull("MediaServerType"))
			preferences.mediaServerType = campaignPreferenceJson.getString("MediaServerType");

		if (campaignPreferenceJson.has("SCIDCampaign") && !campaignPreferenceJson.isNull("SCIDCampaign"))
			preferences.scidCampaign = campaignPreferenceJson.getBoolean("SCIDCampaign");

		// The last three keys fill fields the older format lacks.
		if (campaignPreferenceJson.has("ResumeIdleVideo") && !campaignPreferenceJson.isNull("ResumeIdleVideo"))
			preferences.resumeIdleVideo = campaignPreferenceJson.getBoolean("ResumeIdleVideo");

		if (campaignPreferenceJson.has("IntroAction") && !campaignPreferenceJson.isNull("IntroAction"))
			preferences.introAction = campaignPreferenceJson.getString("IntroAction");

		if (campaignPreferenceJson.has("IntroURL") && !campaignPreferenceJson.isNull("IntroURL"))
			preferences.introURL = campaignPreferenceJson.getString("IntroURL");

		// The returned object has no setters, so its values stay as parsed here.
		return preferences;
	}

	/**
	 * prefv3 must be non-null; a null argument throws NullPointerException at the first getter
	 * call. Every value the older class exposes is copied across. The older record's own
	 * targetMAC, deviceBrand and deviceModel have no getters, so the running device's values
	 * replace them.
	 */
	public static final CampaignPreferencesV4 fromPreferences(CampaignPreferences prefv3){

		CampaignPreferencesV4 preferences = new CampaignPreferencesV4();

		// Same device stamping as fromJson.
		preferences.targetMAC = DeviceSettings.getScid();
		preferences.deviceBrand = Build.MANUFACTURER;
		preferences.deviceModel = Build.MODEL;
		// Values are copied as stored, so a string field that was missing from the older saved
		// stream arrives here as null rather than "".
		preferences.mediaExitEvent = prefv3.getMediaExitEvent();
		preferences.liftAction = prefv3.getLiftAction();
		preferences.touchAction = prefv3.getTouchAction();
		preferences.idleAction = prefv3.getIdleAction();
		preferences.idleURL = prefv3.getIdleURL();
		preferences.liftURL = prefv3.getLiftURL();
		preferences.touchURL = prefv3.getTouchURL();
		preferences.mediaServerURL = prefv3.getMediaServerURL();
		preferences.liftAPP = prefv3.getLiftAPP();
		preferences.touchAPP = prefv3.getTouchAPP();
		preferences.active = prefv3.isActive();
		preferences.lastEdit = prefv3.getLastEdit();
		preferences.downloadTime = prefv3.getDownloadTime();
		preferences.ID = prefv3.getID();
		// infoType is copied as is, without the zip,phone,email fallback that fromJson applies.
		preferences.infoType = prefv3.getInfoType();
		preferences.enableMediaAudio = prefv3.getEnableMediaAudio();
		preferences.touchEnabled = prefv3.getTouchEnabled();
		preferences.allowMediaInterrupt = prefv3.getAllowMediaInterrupt();
		preferences.screenOrientation = prefv3.getScreenOrientation();
		preferences.scheduleFrom = prefv3.getScheduleFrom();
		preferences.scheduleTo = prefv3.getScheduleTo();
		preferences.recurringTimeFrom = prefv3.getRecurringTimeFrom();
		preferences.recurringTimeTo = prefv3.getRecurringTimeTo();
		preferences.defaultCampaign = prefv3.getDefaultCampaign();
		preferences.touchedSameAsLifted = prefv3.getTouchedSameAsLifted();
		preferences.campaignType = prefv3.getCampaignType();
		preferences.campaignRotation = prefv3.getCampaignRotation();
		preferences.dndIdle = prefv3.getDndIdle();
		preferences.mediaServerToken = prefv3.getMediaServerToken();
		preferences.mediaServerType = prefv3.getMediaServerType();
		preferences.scidCampaign = prefv3.getScidCampaign();
		// The older format has none of the three new fields, so they get fixed values: resume off,
		// intro action "disabled" and no intro URL.
		preferences.resumeIdleVideo = false;
		preferences.introAction = "disabled";
		preferences.introURL = "";

		return preferences;
	}

	public final boolean getAllowMediaInterrupt() {
		return allowMediaInterrupt;
	}

	public final boolean getDefaultCampaign() {
		return defaultCampaign;
	}

	public final boolean getEnableMediaAudio() {
		return enableMediaAudio;
	}

	public final boolean getResumeIdleVideo() {
		return resumeIdleVideo;
	}

	public final boolean getTouchEnabled() {
		return touchEnabled;
	}

	public final boolean getTouchedSameAsLifted() {
		return touchedSameAsLifted;
	}

	public final int getCampaignType() {
		return campaignType;
	}

	public final boolean getDndIdle() {
		return dndIdle;
	}

	public final int getID() {
		return ID;
	}

	// A campaign has one media (MediaServerURL), kept in the media map under the campaign's id.
	public final int getMediaId() {
		// Returns the same value as getID, so -1 when no campaign ID was read.
		return ID;
	}

	public final String getIdleAction() {
		return idleAction;
	}

	public final String getIdleURL() {
		return idleURL;
	}

	public final String getIntroAction() {
		return introAction;
	}

	public final String getIntroURL() {
		return introURL;
	}

	public final String getLastEdit() {
		return lastEdit;
	}

	public final String getLiftAPP() {
		return liftAPP;
	}

	public final String getLiftAction() {
		return liftAction;
	}

	public final String getLiftURL() {
		return liftURL;
	}

	public final String getMediaServerToken() {
		return mediaServerToken;
	}

	public final String getMediaServerType() {
		return mediaServerType;
	}

	public final String getMediaServerURL() {
		return mediaServerURL;
	}

	public final String getRecurringTimeFrom() {
		return recurringTimeFrom;
	}

	public final String getRecurringTimeTo() {
		return recurringTimeTo;
	}

	public final int getCampaignRotation() {
		return campaignRotation;
	}

	public final boolean getScidCampaign() {
		return scidCampaign;
	}

	public final String getScheduleFrom() {
		return scheduleFrom;
	}

	/**
	 * Lists every field, including the device fields that have no getters.
	 */
	@Override
	public String toString() {
		return "CampaignPreferencesV4{" +
				"ID=" + ID +
				", targetMAC='" + targetMAC + '\'' +
				", deviceBrand='" + deviceBrand + '\'' +
				", deviceModel='" + deviceModel + '\'' +
				", mediaExitEvent='" + mediaExitEvent + '\'' +
				", liftAction='" + liftAction + '\'' +
				", touchAction='" + touchAction + '\'' +
				", idleAction='" + idleAction + '\'' +
				", idleURL='" + idleURL + '\'' +
				", liftURL='" + liftURL + '\'' +
				", touchURL='" + touchURL + '\'' +
				", mediaServerURL='" + mediaServerURL + '\'' +
				", liftAPP='" + liftAPP + '\'' +
				", touchAPP='" + touchAPP + '\'' +
				", active=" + active +
				", lastEdit='" + lastEdit + '\'' +
				", downloadTime='" + downloadTime + '\'' +
				", infoType='" + infoType + '\'' +
				", enableMediaAudio=" + enableMediaAudio +
				", touchEnabled=" + touchEnabled +
				", allowMediaInterrupt=" + allowMediaInterrupt +
				", screenOrientation=" + screenOrientation +
				", scheduleFrom='" + scheduleFrom + '\'' +
				", scheduleTo='" + scheduleTo + '\'' +
				", recurringTimeFrom='" + recurringTimeFrom + '\'' +
				", recurringTimeTo='" + recurringTimeTo + '\'' +
				", defaultCampaign=" + defaultCampaign +
				", touchedSameAsLifted=" + touchedSameAsLifted +
				", campaignType=" + campaignType +
				", campaignRotation=" + campaignRotation +
				", dndIdle=" + dndIdle +
				", mediaServerToken='" + mediaServerToken + '\'' +
				", mediaServerType='" + mediaServerType + '\'' +
				", scidCampaign=" + scidCampaign +
				", resumeIdleVideo=" + resumeIdleVideo +
				", introAction='" + introAction + '\'' +
				", introURL='" + introURL + '\'' +
				'}';
	}

	public final String getScheduleTo() {
		return scheduleTo;
	}

	public final int getScreenOrientation() {
		return screenOrientation;
	}

	public final String getTouchAPP() {
		return touchAPP;
	}

	public final String getTouchAction() {
		return touchAction;
	}

	public final String getTouchURL() {
		return touchURL;
	}

	public final boolean isActive() {
		return active;
	}

}
