/*
 * Stand-in for the phone's media device (JSR-135, which no registry serves in full): it goes
 * ahead of microemu-midp on the classpath and plays no sound.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {
    int setLevel(int level);

    int getLevel();
}
