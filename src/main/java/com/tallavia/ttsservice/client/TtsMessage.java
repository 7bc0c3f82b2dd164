package com.tallavia.ttsservice.client;

import android.os.Parcel;
import android.os.Parcelable;

import app.tts.ipc.TtsListener;

/**
 * A speech request passed between processes; only the text and voice settings cross the parcel,
 * never the callback.
 */
public class TtsMessage implements Parcelable {

    /**
     * Create a TtsMessage with the given message text and the given callback
     * object for receiving onDone event.
     *
     * @param messageText the message to speak
     * @param callback    object for receiving onDone event.
     */
    public TtsMessage(String messageText, TtsListener callback) {
        super();
        this.messageText = messageText;
        this.callback = callback;
    }

    /**
     * @param message a TtsMessage
     * @return true if the message can be deliver (message and callback are not
     * null) or false otherwise
     */
    public static boolean isDeliverable(final TtsMessage message) {
        // Only the callback is tested, so a message with null text still counts as deliverable.
        return message != null && message.callback != null;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    @Override
    public String toString() {
        return "TtsMessage [id=" + id + ", rate=" + rate + ", spell=" + spell + ", messageText=" +
                messageText + "]";
    }

    // ------------------------------------
    // Parcelable interface implementation
    // ------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor exactly; a change to one
        // needs the same change to the other.
        dest.writeLong(id);
        dest.writeString(messageText);
        // rate is an Integer, so a null rate unboxes and throws here; enqueueMessage fills it
        // before speaking.
        dest.writeInt(rate);
        // The boolean is sent as an int, 1 for true and 0 for false.
        dest.writeString(voice);
        dest.writeInt(spell ? 1 : 0);
        dest.writeInt(pitch);
        dest.writeInt(volume);
    }

    public static final Parcelable.Creator<TtsMessage> CREATOR = new Parcelable.Creator<TtsMessage>() {
        @Override
        public TtsMessage createFromParcel(Parcel source) {
            return new TtsMessage(source);
        }

        @Override
        public TtsMessage[] newArray(int size) {
            return new TtsMessage[size];
        }
    };

    /**
     * Reads fields in the order written by writeToParcel. The callback cannot cross a parcel, so a
     * received message is not deliverable until a callback is attached.
     */
    public TtsMessage(Parcel source) {
        this.id = source.readLong();
        this.messageText = source.readString();
        this.rate = source.readInt();
        this.voice = source.readString();
        this.callback = null;
        // Only the value 1 gives true; any other int reads as false.
        this.spell = (source.readInt() == 1);
        this.pitch = source.readInt();
        this.volume = source.readInt();
    }

    /**
     * The id assigned to this message
     */
    public long id;

    /**
     * Text of the message to speak
     */
    public String messageText = "";

    /**
     * TTS rate
     */
    public Integer rate = null;

    /**
     * TTS voice
     */
    public String voice = "";

    /**
     * Callback object for receiving onDone event.
     */
    public TtsListener callback;

    /**
     * True if message to spell character by character
     */
    public boolean spell = false;

    /**
     * Deviation from the normal voice pitch
     */
    public int pitch = 0;

    /**
     * Volume
     */
    public int volume = 0;
}
