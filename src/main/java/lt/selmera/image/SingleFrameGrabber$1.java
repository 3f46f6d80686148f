package lt.selmera.image;

/**
 * Empty package-private class declaring no fields, methods or constructors.
 */
class SingleFrameGrabber$1 {
}
