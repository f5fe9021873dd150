/*
 * Read-only campaign settings in the older stored format: string actions, URLs and schedule
 * bounds, flags and a few ints, exposed only through getters. With a private constructor and no
 * setters, instances come from deserializing a saved stream. CampaignPreferencesV4.fromPreferences
 * copies their values into the newer format.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;

public class CampaignPreferences implements Serializable {

    /**
     * Saved streams carry this value; changing it makes them fail to deserialize with
     * InvalidClassException.
     */
    private final static long serialVersionUID = 3L;

	/**
	 * Field initializers run only for newly constructed objects. A deserialized instance takes
	 * each field from the stream, and a field absent from the stream is left null, 0 or false
	 * rather than the value written here.
	 */
	private int ID = -1;

	/**
	 * These three have no getters, so fromPreferences cannot copy them and fills the V4
	 * equivalents from the running device instead.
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
	 * Defaults to -1, as does ID.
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
	 * The V4 JSON parser fills the matching field from the key ScreenRotation.
	 */
	private int campaignRotation = 0;
	private boolean dndIdle = false;
	private String mediaServerToken = "";
	private String mediaServerType = "";
	private boolean scidCampaign = false;

    /**
     * Private and empty, so code outside the class cannot call new on it.
     */
    private CampaignPreferences() {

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

	public final String getDownloadTime() {
		return downloadTime;
	}

	public final int getID() {
		return ID;
	}

	public final String getIdleAction() {
		return idleAction;
	}

	public final String getIdleURL() {
		return idleURL;
	}

	public final String getInfoType() {
		return infoType;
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

	public final String getMediaExitEvent() {
		return mediaExitEvent;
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
