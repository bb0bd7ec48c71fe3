package zenvilio.wos;

final class Audio601171$16 implements ResultCallback {

    private final Audio601171 owner;
    private final AudioItem item;

    Audio601171$16(Audio601171 audio, AudioItem item){
        this.owner = audio;
        this.item = item;
    }

    /**
     * Only forwards the result, together with the item this callback was made for.
     */
    @Override
    public final void onTrackInfo(ShoutcastInfo info){
        Audio601171.showTrackInfo(this.owner, this.item, info);
    }

    /**
     * Only codes -3 and -1 are recorded in lastError; all other codes are ignored.
     */
    @Override
    public final void onPathResult(String error, int code){
        switch (code) {
            case -3:
            case -1:
                this.owner.lastError = error;
                break;
        }
    }
}
