/*
 * Holds the game's shared text: help and about strings marked up for line breaks, color tables,
 * and font metrics that a static initializer takes once from a loaded font. wrapText splits such
 * marked text into lines that fit a pixel width, measuring each line with that font, and
 * getTipText maps an index to a tip string.
 */
package unnamed;

import java.util.Vector;

public final class GameText {

	public static String helpText,
					aboutText;

	public static final int[] hudColors = {
			0xa73102, 0xdf7300, 0x134fda, 0x2a9bf9
	};

	public static final int[][] paletteGrid = {
			{0x5f2d00, 0x915901, 0xb58f02, 0xd9cc00, 0xffff69},
			{0x600101, 0x8c0303, 0xc0110e, 0xfb5348, 0xfe8080},
			{0x062e51, 0x115f97, 0x4ba8ce, 0x75d2e7, 0xb0fffe}
	};

	public static final GameFont font;	
	
	public static final byte fontHeight;	//字符高度
	
	public static final byte cjkCharWidth; //中文字符宽度
	public static final byte halfFontHeight; //1/2字符高度
	public static final byte lineHeight; //行高(字符高度+4)


	static {
		// All the metrics below derive from this font and are stored as bytes, so they hold values
		// only below 128.
		GameFont.init();
		font = GameFont.getFont(0, 0, 8);
		fontHeight = (byte) font.getHeight();
		cjkCharWidth = (byte) font.charWidth('我');
		halfFontHeight = (byte) (fontHeight >> 1);
		lineHeight = (byte) (fontHeight + 4);

	}

	static {
		helpText = "$<游戏简介>$"
				+ "东汉明帝时，佛教传入中国，时至北魏道武帝、明元帝时，佛教于古都洛阳兴盛一时。"
				+ "然太武皇帝即位后，道士寇谦之来到洛阳，大力宣扬道教“清静无为，修道成仙”的思想，"
				+ "深得太武帝信任，加之重臣崔浩的挑唆。公元445年，北魏太平真君六年，太武帝下诏灭佛。" 
				+ "$$<操作说明>$"
				+ "方向键：$控制移动方向$"
				+ "中心键：$确定、对话、宝箱$"
				+ "0键：查看任务$"
				+ "9键：遇敌开关$"
				+ "左软键：菜单$";

		aboutText = "$<游戏名称>$" + "武神-侠客行$" + "版本：V1.00$$<游戏开发商>$"
				+ "示例游戏工作室$"
				+ "<客服电话>$" + "010-00000000$" + "<客服邮箱>$"
				+ "support@studio.example$$";

	}

	/*
	 * 按行宽拆分文本。首字符为标记字符，不输出；
	 * '$' 换行，'&' 换行并使下一行缩进两个中文字符宽度。
	 */
	public static String[] wrapText(String text, int textLineWidth) {
		// The marker at index 0 only sets the first line's starting indent; the loop starts at
		// index 1, so the marker is never output.
		int padding = 0;
		if (text.charAt(0) == '&') {
			padding += (cjkCharWidth << 1);
		}
		Vector<String> lines = new Vector<String>();
		int beginIndex = 1;
		int lineCount = 0;
		for (int i = 1; i < text.length(); i++) {
			if (text.charAt(i) == '$') {
				lines.addElement("" + text.substring(beginIndex, i));
				beginIndex = i + 1;
				++lineCount;
				padding = 0;
			} else if (text.charAt(i) == '&') {
				lines.addElement("" + text.substring(beginIndex, i));
				beginIndex = i + 1;
				++lineCount;
				padding = (cjkCharWidth << 1);
			} else if (font.substringWidth(text, beginIndex, i
					- beginIndex + 1)
					+ padding > textLineWidth) {
				// When adding character i would overflow the width, the line ends before i and i
				// starts the next line, which is not indented.
				lines.addElement("" + text.substring(beginIndex, i));
				beginIndex = i;
				++lineCount;
				padding = 0;
			}

		}
		lines.addElement("" + text.substring(beginIndex));
		// For "$ab$c", the '$' at index 3 adds "ab" and the tail adds "c", giving two lines; a
		// trailing '$' yields a final empty line.
		String[] sl = new String[lineCount + 1];
		for (int i = 0; i < sl.length; ++i) {
			sl[i] = (String) lines.elementAt(i);
		}
		return sl;
	}

	public static String getTipText(int index) { 
		String text;
		switch (index) {
		case 0:
			text = "关闭音乐可以使游戏更加流畅";
			break;
		case 1:
			text = "游戏设置可以调节音量";
			break;
		case 2:
			text = "游戏中0键可以快速查看任务";
			break;
		case 3:
			text = "游戏中9键是否遇敌开关";
			break;
		case 5:
			text = "飞行宝箱中可以获得顶级装备";
			break;
		// Index 4, negatives and any index above 5 all get this tip.
		default:
			text = "如果低于怪物等级，可以在适合地点打怪练级";
		}
		return text;
	}
}
