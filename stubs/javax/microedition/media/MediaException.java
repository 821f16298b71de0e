// Stand-in for MMAPI's javax.microedition.media.MediaException (JSR 135): the checked error of
// the phone's audio device.
package javax.microedition.media;

public class MediaException extends Exception {
}
