package net.zalvezo.labs.util;

/** A data window, consisting of a field of data and an offset + length within that field. */
public class ByteWindow {
    public byte[] data;
    public int    offset;
    public int    length;
    
    /**
     * Shows the window as UTF-8 text but decodes at most its first 1024 bytes, so longer windows
     * are cut off; the "Could be capped" prefix marks this.
     */
    @Override
    public String toString() {
        if (data != null) {
            byte[] data = this.data;
            if (this.length > 1024) {
                data = new byte[1024];
                System.arraycopy(this.data,this.offset,data,0,1024);
            }
            else {
                data = new byte[this.length];
                System.arraycopy(this.data,this.offset,data,0,this.length);
            }
            return "Could be capped...: \n"+ UnicodeHelper.stringFromValidatedUTF8(data,0,data.length);
        }
        else {
            return "Field data is null.";
        }
    }
}
