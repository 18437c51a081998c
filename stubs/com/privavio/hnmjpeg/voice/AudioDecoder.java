// Stand-in for the camera SDK (the camera is a device): placeholder audio decoder type; the app only
// declares a field of this type, so it has no members.
package com.privavio.hnmjpeg.voice;

public class AudioDecoder {
}
