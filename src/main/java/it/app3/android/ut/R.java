package it.app3.android.ut;

public final class R {
	
	public static final class style {
		public static final int AppBaseTheme=0x7f060000;
		public static final int AppTheme=0x7f060001;
	}
	
	public static final class string {
		public static final int app_name=0x7f050000;
		public static final int ok=0x7f050001;
	}
	
	public static final class layout {
		public static final int dialog_listview=0x7f030019;
	}
	
	public static final class id {
		public static final int listview=0x7f070053;
	}
	
	public static final class drawable {
		public static final int ic_launcher=0x7f020087;
	}
}
