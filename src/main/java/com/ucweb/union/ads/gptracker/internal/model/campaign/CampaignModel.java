package com.ucweb.union.ads.gptracker.internal.model.campaign;

import com.ucweb.union.data.PrefsStore;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The campaigns of the last fetch: cache holds them for this process, store keeps them for a
 * later one.
 */
public class CampaignModel {

    public final Cache cache = new Cache();
    public final Store store = new Store();

    public static final class Cache {
        private volatile List<Campaign> campaigns = Collections.emptyList();

        public void clear() {
            campaigns = Collections.emptyList();
        }

        // Null entries are kept as given.
        public void save(final List<Campaign> list) {
            campaigns = Collections.unmodifiableList(new ArrayList<>(list));
        }

        public List<Campaign> get() {
            return campaigns;
        }
    }

    /**
     * One JSON array of the campaigns' own objects; null entries are left out.
     */
    public static final class Store extends PrefsStore {

        Store() {
            super("GPTCD");
        }

        public void save(final List<Campaign> list) {
            final JSONArray array = new JSONArray();
            for (final Campaign campaign : list) {
                if (campaign != null) array.put(campaign.jsonObject);
            }
            putString("campaigns", array.toString());
        }

        public List<Campaign> load() {
            final List<Campaign> list = new ArrayList<>();
            try {
                final JSONArray array = new JSONArray(getString("campaigns", "[]"));
                for (int i = 0; i < array.length(); i++) {
                    list.add(new Campaign(array.getJSONObject(i)));
                }
            } catch (final JSONException e) {
                e.getMessage();
            }
            return list;
        }
    }
}
