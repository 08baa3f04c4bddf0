package velox.bookmap;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * The calls of Windows' user32 library that {@link CursorImageCapture} makes (through JNA).
 */
interface NativeUser extends Library {

    NativeUser INSTANCE = Native.load("user32", NativeUser.class);

    Pointer LoadCursorW(Pointer instance, int cursorName);

    boolean DrawIconEx(Pointer hdc, int left, int top, Pointer icon, int width, int height, int step, Pointer brush,
            int flags);

    int GetSystemMetrics(int index);
}
