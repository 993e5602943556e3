package com.qualcomm.recorder;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int call_recorder = 0x7f020000;
	}

	public static final class id {
		public static final int time = 0x7f050000;
	}

	public static final class layout {
		public static final int recorder_view = 0x7f030000;
	}

	public static final class string {
		public static final int accept = 0x7f040002;
		public static final int discard = 0x7f040001;
		public static final int message_internal_error = 0x7f040004;
		public static final int message_no_sdcard = 0x7f040003;
		public static final int message_not_incall = 0x7f040008;
		public static final int message_record_started = 0x7f040006;
		public static final int message_recording = 0x7f040007;
		public static final int message_success = 0x7f040005;
		public static final int title_record = 0x7f040000;
	}
}
