/*
 * Gson type token for Map<String, String>, used to parse recorded snapshot JSON.
 */
package velox.bookmap;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class SnapshotMapType extends TypeToken<Map<String, String>> {
    final SnapshotRequest request;

    SnapshotMapType(SnapshotRequest request) {
        this.request = request;
    }
}
