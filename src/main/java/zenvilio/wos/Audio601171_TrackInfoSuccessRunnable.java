/*
 * Shows dialog 2 with only the item's own text when a lookup returns no track info. It removes
 * dialog 3 and clears the old info, then takes the title and description from the item and sets
 * artist, album, year and shoutcast to empty.
 */
package zenvilio.wos;

final class Audio601171_TrackInfoSuccessRunnable implements Runnable {

    private final Audio601171 owner;
    private final AudioItem item;

    Audio601171_TrackInfoSuccessRunnable(Audio601171 audio, AudioItem item){
        this.owner = audio;
        this.item = item;
    }

    /**
     * Same result as a lookup without info: only the item's title and description are shown.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio601171.clearTrackInfo(this.owner);
        // Here the views are prepared before the fields are assigned, unlike in the metadata callback.
        Audio601171.prepareTrackInfoViews(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio601171.resetTrackInfoFields(this.owner);
        // The flag is set before showDialog(2), so it already holds when that call runs.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
