// Stand-in for the e-book reader SDK's ad placement JSON: [{"position": 0.5, "ad": "id"}, ...].
package fi.selbenix.booklibraryui.books;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdPlacementsSerialization {
    static List<AdPlacement> adPlacementsFromJson(JSONArray json) {
        List<AdPlacement> placements = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.optJSONObject(i);
            if (item == null || !item.has("ad")) continue;
            placements.add(new AdPlacement(item.optDouble("position", 0.0), new RichieAd(item.optString("ad"))));
        }
        return placements;
    }

    static JSONArray jsonFromAdPlacements(List<AdPlacement> placements) {
        JSONArray json = new JSONArray();
        try {
            for (AdPlacement placement : placements) {
                JSONObject item = new JSONObject();
                item.put("position", placement.position);
                item.put("ad", placement.ad.identifier);
                json.put(item);
            }
        } catch (JSONException e) {
            return null;
        }
        return json;
    }
}
