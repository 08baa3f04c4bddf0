package velox.bookmap;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * The calls of Windows' gdi32 library that {@link CursorImageCapture} makes (through JNA).
 */
interface NativeGdi extends Library {

    NativeGdi INSTANCE = Native.load("gdi32", NativeGdi.class);

    Pointer CreateCompatibleDC(Pointer hdc);

    Pointer CreateCompatibleBitmap(Pointer hdc, int width, int height);

    Pointer SelectObject(Pointer hdc, Pointer object);

    int GetPixel(Pointer hdc, int x, int y);

    boolean DeleteObject(Pointer object);

    boolean DeleteDC(Pointer hdc);
}
