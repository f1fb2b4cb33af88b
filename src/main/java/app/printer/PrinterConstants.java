package app.printer;

public class PrinterConstants {
	/**
	 * 打印横方向像素点数量
	 */
	public static int printWidth = 576;

	public enum FontSize {
		/** 打印文本的字大小 --16点 */
		Size_16,
		/** 打印文本的字大小 --24点 */
		Size_24,
		/** 打印文本的字大小 --32点 */
		Size_32,
		/** 打印文本的字大小 --48点 */
		Size_48,
		/** 打印文本的字大小 --64点 */
		Size_64,
		/** 打印文本的字大小 --72点 */
		Size_72,
		/** 打印文本的字大小 --96点 */
		Size_96;
	}

	public static enum Alignment {
		/** 居左对齐 */
		START,
		/** 居中对齐 */
		CENTER,
		/**
		 * 居右对齐
		 */
		END,
		/**
		 * 未设置
		 */
		NONE;
	}
}
