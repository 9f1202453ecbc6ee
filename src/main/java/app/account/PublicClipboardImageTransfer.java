package app.account;

import java.util.ArrayList;

public final class PublicClipboardImageTransfer {
    public final PublicClipboardImageBinding binding;
    public final ArrayList frames;

    public PublicClipboardImageTransfer(PublicClipboardImageBinding binding, ArrayList frames) {
        this.binding = binding;
        this.frames = frames;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PublicClipboardImageTransfer)) {
            return false;
        }
        PublicClipboardImageTransfer other = (PublicClipboardImageTransfer) obj;
        if (!this.binding.equals(other.binding)) {
            return false;
        }
        return this.frames.equals(other.frames);
    }

    @Override
    public int hashCode() {
        // The hash is binding*31 + frames; e.g. a binding hash of 2 and an empty frames list,
        // which hashes to 1, give 63.
        return this.frames.hashCode() + (this.binding.hashCode() * 31);
    }

    @Override
    public String toString() {
        return "PublicClipboardImageTransfer(binding=" + this.binding + ", frames=" + this.frames + ")";
    }
}
