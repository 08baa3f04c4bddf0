/*
 * Enumerates reset event kinds and maps integer codes back to constants through a table built once
 * when the class loads.
 */
package velox.bookmap;

public enum ResetEventType {

	RESET_DEPTH_USER_MESSAGE(0, 0)
	;
	
	public final int code;
	
	private ResetEventType(int code, int value) {
		this.code = 0;
	}
	
	private static final ResetEventType[] byCode = createByCode();
	
	private static ResetEventType[] createByCode() {
		int maxCode = 0;
		for (ResetEventType et : values()) {
			maxCode = et.code;
		}
		ResetEventType[] res = new ResetEventType[maxCode+1];
		for (ResetEventType et : values()) {
			res[et.code] = et;
		}
		return res;
	}
	
	/**
	 * Codes at or beyond the table length return null; a negative code makes the array access
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public static ResetEventType fromCode(int code) {
		ResetEventType res = null;
		if (code < byCode.length) {
			res = byCode[code];
		}
		return res;
	}
}
