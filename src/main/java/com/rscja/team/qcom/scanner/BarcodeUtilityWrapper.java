/*
 * Maps the IBarcodeUtility calls onto one static IScanner, which ScannerUtility supplies when the
 * class loads. Each instance method holds the singleton's monitor while it forwards, so calls from
 * different threads reach the scanner one at a time. A null Context turns any call into a silent
 * no-op. The four module-level calls (open, close, startScan and stopScan) also skip a null
 * ModuleType and pass its getValue() number rather than the enum. Every setting goes through
 * exactly as the caller gave it, with no range or null checks on the values.
 */
package com.rscja.team.qcom.scanner;

import android.content.Context;

import com.rscja.barcode.BarcodeUtility;
import com.rscja.deviceapi.interfaces.IBarcodeUtility;
import com.rscja.scanner.IScanner;
import com.rscja.scanner.utility.ScannerUtility;

/**
 * 扫描辅助类
 */
public class BarcodeUtilityWrapper implements IBarcodeUtility {

	/**
	 * Shared by all callers and assigned only here, so every forwarding method below talks to the
	 * same scanner interface.
	 */
	private static IScanner scanner = ScannerUtility.getScannerInerface();

	private static BarcodeUtilityWrapper instance = null;

	/**
	 * Builds the instance lazily; locking on the class object makes the null check and the
	 * construction one step, so two threads racing here get the same object.
	 */
	public static BarcodeUtilityWrapper getInstance() {
		synchronized (BarcodeUtilityWrapper.class) {
			if (instance == null) {
				instance = new BarcodeUtilityWrapper();
			}
			return instance;
		}
	}

	private BarcodeUtilityWrapper() {
	}

	/**
	 * 打开扫描模块（硬扫）
	 */
	@Override
	public void open(Context context, BarcodeUtility.ModuleType module) {
		// Locks on the singleton so no two forwarding calls overlap; a null Context or module
		// returns without an error or log, so callers cannot tell the call was dropped.
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null && module != null) {
				scanner.enableFunction(context, module.getValue());
			}
		}
	}

	/**
	 * 关闭扫描模块（硬扫）
	 */
	@Override
	public void close(Context context, BarcodeUtility.ModuleType module) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null && module != null) {
				scanner.disableFunction(context, module.getValue());
			}
		}
	}

	/**
	 * 启动软件触发扫描（硬扫）
	 */
	@Override
	public void startScan(Context context, BarcodeUtility.ModuleType module) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null && module != null) {
				// The module's getValue() number, not the enum, is what the scanner receives;
				// stopScan below sends the same number for the same module.
				scanner.startScan(context, module.getValue());
			}
		}

	}

	/**
	 * 停止软件触发扫描（硬扫）
	 */
	@Override
	public void stopScan(Context context, BarcodeUtility.ModuleType module) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null && module != null) {
				scanner.stopScan(context, module.getValue());
			}
		}
	}

	/**
	 * 开启接口（模拟键盘，键盘扫描）
	 */
	@Override
	public void openKeyboardHelper(Context context) {
		// Only the Context is checked here, because the keyboard helper calls take no module
		// argument.
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				scanner.open(context);
			}
		}
	}

	/**
	 * 关闭接口（模拟键盘，键盘扫描）
	 */
	@Override
	public void closeKeyboardHelper(Context context) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				scanner.close(context);
			}
		}
	}

	/**
	 * 连续扫描
	 * 
	 * @param continuous
	 *            true:连扫 false:单扫
	 */
	@Override
	public void enableContinuousScan(Context context, boolean continuous) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				// The flag passes straight through, so switching modes needs only this call, with
				// no open or close around it.
				scanner.setContinuousScan(context, continuous);
			}
		}
	}

	/**
	 * 条码数据末尾回车
	 * 
	 * @param enable
	 *            true:回车 false：不回车
	 */
	@Override
	public void enableEnter(Context context, boolean enable) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				scanner.enableEnter(context, enable);
			}
		}
	}

	/**
	 * 条码扫描成功后，是否允许播放提示音
	 * 
	 * @param enable
	 *            true:播放
	 */
	@Override
	public void enablePlaySuccessSound(Context context, boolean enable) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				scanner.enablePlaySuccessSound(context, enable);
			}
		}
	}

	/**
	 * 条码扫描失败后，是否允许播放提示音
	 * 
	 * @param enable
	 *            true:播放
	 */
	@Override
	public void enablePlayFailureSound(Context context, boolean enable) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				scanner.enablePlayFailureSound(context, enable);
			}
		}
	}

	/**
	 * 设置TAB
	 */
	@Override
	public void enableTAB(Context context, boolean enable) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				scanner.enableTAB(context, enable);
			}
		}
	}

	/**
	 * 设置是否振动
	 */
	@Override
	public void enableVibrate(Context context, boolean enable) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				scanner.enableVibrate(context, enable);
			}
		}
	}

	/**
	 * 对数据结果中的字符进行过滤
	 * 
	 * @param characters
	 *            需要过滤的字符串
	 */
	@Override
	public void filterCharacter(Context context, String characters) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				// characters may be null or empty; it is forwarded unchecked, so the scanner alone
				// decides how such input is handled.
				scanner.filterCharacter(context, characters);
			}
		}
	}

	/**
	 * 设置扫描超时时间
	 */
	@Override
	public void setScanOutTime(Context context, int outtime) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				// The timeout is not validated, so zero or negative values reach the scanner
				// unchanged.
				scanner.setScanOutTime(context, outtime);
			}
		}
	}

	/**
	 * 设置扫描结果输出方式
	 */
	@Override
	public void setOutputMode(Context context, int outMode) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				// outMode is a raw int code; nothing here limits it to a known range.
				scanner.setOutputMode(context, outMode);
			}
		}
	}

	/**
	 * 设置扫描结果广播发送
	 * 
	 * @param action
	 *            广播接收Action
	 * @param extrasName
	 *            广播数据解析key
	 */
	@Override
	public void setScanResultBroadcast(Context context, String action,
			String extrasName) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				// action and extrasName are both forwarded as given, even when null or empty.
				scanner.setScanResultBroadcast(context, action, extrasName);
			}
		}
	}

	/**
	 * 设置扫描失败是否发送广播
	 */
	@Override
	public void setScanFailureBroadcast(Context context,
			boolean isScanFailureBroadcast) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				// Same lock and null-Context rule as the others; the flag passes straight through.
				scanner.setScanFailureBroadcast(context,
						isScanFailureBroadcast);
			}
		}
	}

	/**
	 * 设置是否释放扫描
	 */
	@Override
	public void setReleaseScan(Context context, boolean isRelease) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				scanner.setReleaseScan(context, isRelease);
			}
		}
	}

	/**
	 * 设置追加前缀
	 */
	@Override
	public void setPrefix(Context context, String prefix) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				// prefix is passed through unchecked; setSuffix below follows the same rule for
				// the suffix.
				scanner.setPrefix(context, prefix);
			}
		}
	}

	/**
	 * 设置追加后缀
	 */
	@Override
	public void setSuffix(Context context, String suffix) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				scanner.setSuffix(context, suffix);
			}
		}
	}

	/**
	 * 设置扫描结果截取，去除最左边的字符
	 * 
	 * @param leftInterceptNum
	 *            去除字符的个数
	 */
	@Override
	public void interceptTrimLeft(Context context, int leftInterceptNum) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				// The count is not checked against its sign or the barcode length before it
				// reaches the scanner.
				scanner.interceptTrimLeft(context, leftInterceptNum);
			}
		}
	}

	/**
	 * 设置扫描结果截取，去除最右边的字符
	 * 
	 * @param rightInterceptNum
	 *            去除字符的个数
	 */
	@Override
	public void interceptTrimRight(Context context, int rightInterceptNum) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				// Same as the left trim: the right-side count reaches the scanner without any
				// bound check.
				scanner.interceptTrimRight(context, rightInterceptNum);
			}
		}
	}

	/**
	 * 设置条码编码
	 */
	@Override
	public void setBarcodeEncodingFormat(Context context, int decodeFormat) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				// decodeFormat is a raw int code with no validation here.
				scanner.setBarcodeEncodingFormat(context, decodeFormat);
			}
		}
	}

	/**
	 * 设置Zebra扫描头参数
	 */
	@Override
	public void setParam_zebra(Context context, int Codetype, int value) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				// Codetype and value are raw parameter numbers sent to the scanner without
				// translation.
				scanner.setParam_zebra(context, Codetype, value);
			}
		}
	}

	/**
	 * Forwards the continuous-scan interval value unchanged, under the same lock and null-Context
	 * rule as the setters above.
	 */
	@Override
	public void setContinuousScanIntervalTime(Context context,
			int ContinuousScanIntervalTime) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				scanner.setContinuousScanIntervalTime(context,
						ContinuousScanIntervalTime);
			}
		}
	}

	/**
	 * Forwards the continuous-scan timeout value unchanged, with the same lock and null-Context
	 * rule.
	 */
	@Override
	public void setContinuousScanTimeOut(Context context,
			int ContinuousScanTimeOut) {
		synchronized (BarcodeUtilityWrapper.this) {
			if (context != null) {
				scanner.setContinuousScanTimeOut(context,
						ContinuousScanTimeOut);
			}
		}
	}

}
