/*
 * Holds ordered AudioItems plus play state, built from a PlaylistFile's parsed JSON or by a
 * PlaylistExpander from resource arrays, and written back by PlaylistFile through toJson.
 * currentIndex is always an index into items, while next and previous walk play order: items order
 * when sequential, shuffleOrder when shuffling, which maps positions to indices and is rebuilt
 * whenever it is missing or its size differs from the list. The static Random is shared by all
 * playlists and made on first use.
 */
package com.galladex.umahkhoir;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

/**
 * The tracks of one station, with the current index, the shuffle order and the play modes. Asset
 * tracks live in the asset folder named by the playlist's id.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    /**
     * MANUAL is a step the listener asks for; END_OF_TRACK is the step taken when a track ends.
     */
    public enum AdvanceType {MANUAL, END_OF_TRACK}

    /**
     * Null until ensureInitialized runs; shuffle calls it first, so it never shuffles with a null
     * Random.
     */
    private static Random random;

    public String id;
    public String name;
    public String description;
    public String language;
    public String category;
    public String version;
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Maps play position to item index: shuffleOrder.get(p) is the index played p-th. Null until
     * shuffle runs or a file supplies it.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlayerState state = AudioService.PlayerState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no track is selected; next then starts at position 0 in either mode, because
     * positionOf(-1) is -1.
     */
    private int currentIndex = -1;

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        // folder starts as id, so asset tracks are looked up under the id folder unless the JSON
        // names another.
        this.folder = id;
    }

    /**
     * The playlist that a PlaylistFile loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // A missing key gives null for id and name; matches() then never matches this list.
        this(file.json.optString("id", null), file.json.optString("name", null));
        JSONObject json = file.json;
        description = json.optString("description", null);
        language = json.optString("language", null);
        category = json.optString("category", null);
        version = json.optString("version", null);
        folder = json.optString("folder", id);
        // valueOf throws IllegalArgumentException for a stored name that isn't a constant, so a
        // bad mode aborts construction; a missing key keeps the default.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        JSONArray tracks = json.optJSONArray("items");
        // A missing items array leaves items empty; a missing title or description becomes an
        // empty string, a missing uri, artist, album or year null.
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title"),
                    track.optString("description"), AudioItem.Type.of(track.optString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                // optInt gives 0 for an entry that isn't a number.
                shuffleOrder.add(order.optInt(i));
            }
        }
        // The saved index is taken as is; getCurrentItem answers null when it is out of range.
        currentIndex = json.optInt("currentIndex", -1);
    }

    /**
     * Writes the same keys the constructor reads, so save followed by load gives back the list;
     * put drops a key whose value is null, and the constructor's fallbacks fill it again.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", id).put("name", name).put("description", description)
                .put("language", language).put("category", category).put("version", version)
                .put("folder", folder).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        json.put("items", tracks);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Whether the context's playlist was saved: the file its class name names, as the activity
     * hands it to the playlist manager.
     */
    public static boolean hasSaved(Context context) {
        // The name must match what the playlist manager saves under: an activity class named Main
        // gives Main_playlist.json, so renaming the class leaves an earlier file unfound.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /**
     * Where an asset track lies: under the playlist's folder when one is set.
     */
    static String assetPath(String folder, String uri) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public boolean matches(Playlist other) {
        // Lists with null ids never match, not even a list with itself.
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentAt(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Makes a new random play order of all tracks.
     */
    public void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        // Shuffling 0..size-1 gives a permutation, so each index appears exactly once and
        // positionOf finds every valid index.
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Has a side effect: in SHUFFLE mode a missing order, or one whose size no longer fits, for
     * example after tracks were added, is replaced by a new random order.
     */
    private boolean isShuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    private int positionOf(int index) {
        // For -1 or any index not in the order, indexOf answers -1.
        return isShuffling() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffling() ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the track after the current one in play order and returns its index. At the end of
     * a track, ONE_TRACK repeats it; at the end of the list only ALL_TRACKS starts again, and
     * otherwise -1 is returned and the current index stays.
     */
    public int next(AdvanceType advanceType) {
        // Only an end-of-track step repeats one track; a MANUAL next in ONE_TRACK mode moves on as
        // in OFF.
        if (advanceType == AdvanceType.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Example, sequential with 3 tracks and current 2: position 3 is past the end, so OFF and
        // ONE_TRACK return -1, while ALL_TRACKS wraps to position 0, index 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
                return -1;
            }
            position = 0;
        }
        // Sets and returns at once; in shuffle mode with order [2, 0, 1], position 1 gives index
        // 0.
        return currentIndex = indexAt(position);
    }

    /**
     * Moves to the track before the current one in play order; before the first, only ALL_TRACKS
     * goes round to the last, and otherwise -1 is returned and the current index stays.
     */
    public int previous() {
        // With no selection, current -1 gives position -2 in either mode, so previous then goes to
        // the last track under ALL_TRACKS and otherwise returns -1.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
                return -1;
            }
            position = size() - 1;
        }
        return currentIndex = indexAt(position);
    }

    /**
     * Builds a playlist from the four parallel resource arrays: entry i of files, titles,
     * descriptions and types is one track.
     */
    public static class PlaylistExpander {

        public enum ExpandState {PENDING, RUNNING, DEFERRED, EXPANDED, CANCELLED}

        public String id;
        public String name;
        public String description;
        public String language;
        public String category;
        public String version;
        public String sourceClass;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * volatile so a cancel from another thread is seen by an expand running elsewhere.
         */
        public volatile ExpandState expandState = ExpandState.PENDING;
        /**
         * Empty by default, so build and expand give an empty list until setTracks is called.
         */
        private String[] files = {};
        private String[] titles = {};
        private String[] descriptions = {};
        private String[] types = {};

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays are kept, not copied; files sets the track count, and shorter titles,
         * descriptions or types arrays are padded with empty strings by entry.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        private static String entry(String[] array, int index) {
            // Example: with 3 files and 2 titles, track 2 gets the title "", while extra entries
            // in a longer array are ignored.
            return index < array.length ? array[index] : "";
        }

        private AudioItem track(int index) {
            return new AudioItem(files[index], entry(titles, index), entry(descriptions, index),
                    AudioItem.Type.of(entry(types, index)));
        }

        /**
         * Copies the expander's settings into a new list whose folder equals id.
         */
        private Playlist newPlaylist() {
            Playlist list = new Playlist(id, name);
            list.description = description;
            list.language = language;
            list.category = category;
            list.version = version;
            list.shuffleMode = shuffleMode;
            list.repeatMode = repeatMode;
            return list;
        }

        /**
         * The list as the arrays give it, built at once.
         */
        public Playlist build() {
            Playlist list = newPlaylist();
            for (int i = 0; i < files.length; i++) {
                list.items.add(track(i));
            }
            return list;
        }

        /**
         * The expanded list, or null when cancelled; a cancel is seen between tracks.
         */
        public Playlist expand() {
            // A cancel before the start returns null without touching the state; a cancel between
            // tracks drops the partial list and leaves the state CANCELLED.
            if (isCancelled()) {
                return null;
            }
            expandState = ExpandState.RUNNING;
            Playlist list = newPlaylist();
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                list.items.add(track(i));
            }
            expandState = ExpandState.EXPANDED;
            return list;
        }

        public void cancel() {
            // Only sets the flag; a running expand sees it at its next check before a track.
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's files directory.
     */
    public static class PlaylistFile {

        public enum LoadState {PENDING, RUNNING, LOADED, FAILED, CANCELLED}

        /**
         * volatile and public, so another thread can set CANCELLED to stop a load it started.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch, set by save and read back by load.
         */
        public long timestampMillis;
        private Playlist list;
        /**
         * Parsed JSON that the Playlist(PlaylistFile, Context) constructor reads directly; null
         * until a load succeeds.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        /**
         * For saving: save writes this list, so it must not be null there.
         */
        public PlaylistFile(Playlist list) {
            this.list = list;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the named file. A missing file is a FileNotFoundException, and one that holds no
         * playlist an IOException. A cancel before the read or during it leaves the file unread.
         */
        public void load(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            InputStream in = context.openFileInput(name);
            try {
                // The whole file is read as one string; an empty file throws
                // NoSuchElementException and counts as holding no playlist.
                String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                // A cancel seen after the read returns with the state CANCELLED and json
                // unchanged; finally still closes the stream.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
                // getLong throws when timestampMillis is missing, so only files written by save
                // load; the JSONException turns into FAILED and an IOException.
                timestampMillis = json.getLong("timestampMillis");
                state = LoadState.LOADED;
            } catch (JSONException | java.util.NoSuchElementException e) {
                state = LoadState.FAILED;
                throw new IOException(name + " holds no playlist", e);
            } finally {
                in.close();
            }
        }

        public void save(Context context, String name) throws IOException {
            // The stamp is taken before writing and kept both in the field and in the file.
            timestampMillis = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of that name, readable only by this app.
            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                // toJson's object plus timestampMillis, encoded as UTF-8, the charset load reads
                // with.
                out.write(list.toJson().put("timestampMillis", timestampMillis).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                out.close();
            }
        }
    }
}
