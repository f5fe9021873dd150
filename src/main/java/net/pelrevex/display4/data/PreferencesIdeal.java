/*
 * Serializable group of a strict flag and two Integer-keyed maps, one of PreferencesIdealFixture
 * and one of PreferencesIdealRemoteDS, both created empty. PreferencesLocation uses this type for
 * both its ideal and qrcampaign fields.
 */
package net.pelrevex.display4.data;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PreferencesIdeal implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean strict;

    public ConcurrentHashMap<Integer, PreferencesIdealFixture> fixtures = new ConcurrentHashMap<Integer, PreferencesIdealFixture>();

    public ConcurrentHashMap<Integer, PreferencesIdealRemoteDS> remoteds = new ConcurrentHashMap<Integer, PreferencesIdealRemoteDS>();

}
