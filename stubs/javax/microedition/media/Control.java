// Stand-in for MMAPI's javax.microedition.media.Control (JSR 135): what Player.getControl hands
// out.
package javax.microedition.media;

public interface Control {
}
