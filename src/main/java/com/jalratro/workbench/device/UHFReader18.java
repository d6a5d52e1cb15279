/*
 * Reads tags from a UHF reader through a native library called with JNative, and hands each tag id
 * to input listeners. The first open() on a port number opens the port and starts a daemon polling
 * thread. Later devices on the same port join a static per-port set and share that thread. Each
 * poll turns the first 10 bytes of the returned EPC list into hex, skips all-zero reads, and sends
 * characters 2 to 17, uppercased, to the listeners of every device in the port's set. close()
 * closes the native port once the set is empty. loadProperties must run before open() so that
 * port, baud rate and interval are in place.
 */
package com.jalratro.workbench.device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.xvolks.jnative.JNative;
import org.xvolks.jnative.Type;
import org.xvolks.jnative.exceptions.NativeException;
import org.xvolks.jnative.pointers.Pointer;
import org.xvolks.jnative.pointers.memory.MemoryBlockFactory;

public class UHFReader18 implements AsynchronousInputDevice {

	private String deviceId = null;
	private String deviceName = null;
	/**
	 * Port number used as the key in openPortDevices; it is passed to the native open call only
	 * when the baud rate is not 19200.
	 */
	private int port = 1;
	private int baudRate = 57600;
	/**
	 * Milliseconds the polling thread sleeps after each non-empty read.
	 */
	private int pollingInterval = 1000;
	/**
	 * Filled in from the native open call and sent with every inventory call; the polling thread
	 * reads it.
	 */
	private int readerAddress = 0;
	/**
	 * Native port handle returned by the open call and passed as the last inventory parameter.
	 */
	private int comHandle = 0;
	/**
	 * Written by both open() and the polling thread, so it holds whichever native call ran last.
	 */
	private int lastReturnCode = 0;

	private Thread pollingThread = null;

	/**
	 * Maps each port number to the devices opened on it; all reads and writes lock on the map
	 * itself.
	 */
	private static HashMap<Integer, HashSet<UHFReader18>> openPortDevices = new HashMap<Integer, HashSet<UHFReader18>>();

	@SuppressWarnings("rawtypes")
	private ArrayList<InputListener> inputListeners = new ArrayList<InputListener>();

	@Override
	public void addInputListener(InputListener inputListener) {
		this.inputListeners.add(inputListener);
	}

	@Override
	public void close() throws IOException {
		// The devices on a port share one polling thread, so only the last device leaving
		// interrupts it. An interrupt during the sleep ends the thread through the catch.
		Thread thread = this.pollingThread;
		// Only this device drops its reference here; other devices on the port keep theirs until
		// they close.
		this.pollingThread = null;
		synchronized (openPortDevices) {
			HashSet<UHFReader18> portDevices = openPortDevices.get(this.port);
			if (portDevices != null)
				portDevices.remove(this);
			if (portDevices == null || portDevices.size() == 0) {
				if (thread != null)
					thread.interrupt();
				openPortDevices.remove(openPortDevices);
				try {
					// CloseComPort is called with no arguments, so it does not depend on this
					// device's comHandle.
					JNative n = new JNative("UHFReader18.dll", "CloseComPort");
					n.setRetVal(Type.INT);
					n.invoke();
					this.lastReturnCode = n.getRetValAsInt();
					if (this.lastReturnCode != 0) {
						// Any nonzero return is reported with the internal code -100, which
						// errorMessage keeps for close failures.
						throw new Exception(errorMessage(-100));
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new IOException(e.getMessage());
				}
			}
		}
	}

	@Override
	public void open() throws IOException {
		Pointer pFrmComAdr = null;
		Pointer pComAdr = null;
		Pointer pBaudRate = null;
		Pointer pPortHandle = null;
		Pointer pPort = null;
		synchronized (openPortDevices) {
			HashSet<UHFReader18> portDevices = openPortDevices.get(this.port);
			// Only the first device on a port opens it natively; the else branch below reuses the
			// opener's thread.
			if (portDevices == null || portDevices.size() == 0) {
				try {
					JNative n = null;
					// At 19200 baud, AutoOpenComPort is used and the port number is not passed;
					// the reader address and handle come back through the pointers.
					if (this.baudRate == 19200) {
						n = new JNative("UHFReader18.dll", "AutoOpenComPort");
						pFrmComAdr = new Pointer(MemoryBlockFactory.createMemoryBlock(10));
						pComAdr = new Pointer(MemoryBlockFactory.createMemoryBlock(10));
						pBaudRate = new Pointer(MemoryBlockFactory.createMemoryBlock(10));
						pPortHandle = new Pointer(MemoryBlockFactory.createMemoryBlock(10));
						// 255 goes in as the starting reader address; after the call the same
						// block holds the address the reader answered with.
						pComAdr.setIntAt(0, 255);

						pBaudRate.setIntAt(0, 19200);
						n.setRetVal(Type.INT);
						n.setParameter(0, pFrmComAdr);
						n.setParameter(1, pComAdr);
						n.setParameter(2, pBaudRate);
						n.setParameter(3, pPortHandle);

						n.invoke();
						this.lastReturnCode = n.getRetValAsInt();
						this.readerAddress = pComAdr.getAsInt(0);
						this.comHandle = pPortHandle.getAsInt(0);
						// 48, 53, 54 and 55 are 0x30, 0x35, 0x36 and 0x37 in errorMessage's table;
						// other nonzero codes do not stop the open.
						if (this.lastReturnCode == 48 || this.lastReturnCode == 53 || this.lastReturnCode == 54
								|| this.lastReturnCode == 55) {
							throw new Exception(errorMessage(this.lastReturnCode));
						}

					} else {
						// Other baud rates accept only ports 0 to 9; any other port fails with
						// code 56, which is 0x38 in the table.
						if (this.port <= 9 && this.port >= 0) {
							n = new JNative("UHFReader18.dll", "OpenComPort");
							pPort = new Pointer(MemoryBlockFactory.createMemoryBlock(10));
							pComAdr = new Pointer(MemoryBlockFactory.createMemoryBlock(10));
							pBaudRate = new Pointer(MemoryBlockFactory.createMemoryBlock(10));
							pPortHandle = new Pointer(MemoryBlockFactory.createMemoryBlock(10));
							pPort.setIntAt(0, this.port);
							pComAdr.setIntAt(0, 255);
							pBaudRate.setIntAt(0, this.baudRate);
							pPortHandle.setIntAt(0, 0);
							n.setRetVal(Type.INT);
							n.setParameter(0, this.port);
							n.setParameter(1, pComAdr);
							n.setParameter(2, pBaudRate);
							n.setParameter(3, pPortHandle);

							n.invoke();

							this.lastReturnCode = n.getRetValAsInt();
							this.readerAddress = pComAdr.getAsInt(0);
							this.comHandle = pPortHandle.getAsInt(0);
							if (this.lastReturnCode == 48 || this.lastReturnCode == 53 || this.lastReturnCode == 54
									|| this.lastReturnCode == 55) {
								throw new Exception(errorMessage(this.lastReturnCode));
							}
						} else {
							throw new Exception(errorMessage(56));
						}
					}

					this.pollingThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// One JNative object serves every poll; the return type and all
								// eight parameters are set again before each invoke.
								JNative n = new JNative("UHFReader18.dll", "Inventory_G2");
								// The loop also ends when sleep is interrupted or when any
								// exception reaches the outer catch, because both leave the loop.
								while (!Thread.currentThread().isInterrupted()) {
									Pointer pComAdr = null;
									int pQValue = 0;
									int pSession = 4;
									int pAdrTID = 0;
									Pointer pLenTID = null;
									Pointer pEPCList = null;
									Pointer pCardNum = null;
									pComAdr = new Pointer(MemoryBlockFactory.createMemoryBlock(10));
									pComAdr.setIntAt(0, UHFReader18.this.readerAddress);

									// 20 bytes are allocated, but only the first 10 are read
									// below.
									pEPCList = new Pointer(MemoryBlockFactory.createMemoryBlock(20));
									pCardNum = new Pointer(MemoryBlockFactory.createMemoryBlock(10));
									pCardNum.setIntAt(0, 0);
									pLenTID = new Pointer(MemoryBlockFactory.createMemoryBlock(10));
									pLenTID.setIntAt(0, 0);

									n.setRetVal(Type.INT);
									n.setParameter(0, pComAdr);
									n.setParameter(1, pQValue);
									n.setParameter(2, pSession);
									n.setParameter(3, pAdrTID);
									n.setParameter(4, pEPCList);
									n.setParameter(5, pCardNum);
									n.setParameter(6, pLenTID);
									n.setParameter(7, UHFReader18.this.comHandle);

									n.invoke();

									UHFReader18.this.lastReturnCode = n.getRetValAsInt();

									byte[] buffer = new byte[10];

									StringBuilder sb = new StringBuilder("");
									// Each byte is masked to 0–255 and padded to two hex digits,
									// so 10 bytes always give 20 characters; for example, the byte
									// 0x0A becomes "0a".
									for (int i = 0; i < buffer.length; i++) {
										buffer[i] = pEPCList.getAsByte(i);
										String dec = Integer.toHexString(buffer[i] & 0xff);
										if (dec.length() < 2) {
											sb.append(0);// 补0
										}
										sb.append(dec);
									}
									String epc = sb.toString();
									// The first byte's two digits are skipped; for example,
									// "0c112233445566778899" gives the tag "1122334455667788".
									String tag = epc.substring(2, 18);

									// An all-zero buffer means no tag; continue skips both the
									// sleep and the return-code check, so empty reads poll again
									// at once.
									if (epc == null || epc.equals("") || epc.equals("00000000000000000000")) {
										if (pComAdr != null)
											pComAdr.dispose();
										if (pEPCList != null)
											pEPCList.dispose();
										if (pCardNum != null)
											pCardNum.dispose();
										if (pLenTID != null)
											pLenTID.dispose();
										continue;
									}

									UHFReader18[] devices;
									// The device set is copied under the lock so listener
									// callbacks run without holding the map, and open() or close()
									// on other threads do not block.
									synchronized (openPortDevices) {
										HashSet<UHFReader18> devSet = openPortDevices.get(UHFReader18.this.port);
										devices = devSet == null ? new UHFReader18[0]
												: devSet.toArray(new UHFReader18[0]);
									}
									for (UHFReader18 device : devices) {
										for (int i = 0; i < device.inputListeners.size(); i++) {
											// Every device registered on the port gets the tag,
											// not only the device that started the thread.
											device.inputListeners.get(i).input(tag.toUpperCase());
										}
									}

									if (pComAdr != null)
										pComAdr.dispose();
									if (pEPCList != null)
										pEPCList.dispose();
									if (pCardNum != null)
										pCardNum.dispose();
									if (pLenTID != null)
										pLenTID.dispose();

									// Codes 48, 53, 54 and 55 end the thread through the catch,
									// and polling stops for every device still on the port.
									if (UHFReader18.this.lastReturnCode != 48 && UHFReader18.this.lastReturnCode != 53
											&& UHFReader18.this.lastReturnCode != 54
											&& UHFReader18.this.lastReturnCode != 55)
										Thread.sleep(UHFReader18.this.pollingInterval);
									else {
										throw new Exception(errorMessage(UHFReader18.this.lastReturnCode));
									}
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}, UHFReader18.class.getSimpleName());
					// As a daemon, the thread does not keep the JVM alive.
					this.pollingThread.setDaemon(true);
					this.pollingThread.start();

				} catch (Exception e) {
					// Any failure above skips the registration below, so the port gets no device
					// set and a later open() tries again.
					throw new IOException(e.getMessage());
				} finally {
					// Frees only the buffers used for opening; the polling thread allocates and
					// frees its own on each pass.
					try {
						if (pFrmComAdr != null)
							pFrmComAdr.dispose();
						if (pComAdr != null)
							pComAdr.dispose();
						if (pBaudRate != null)
							pBaudRate.dispose();
						if (pPortHandle != null)
							pPortHandle.dispose();
						if (pPort != null)
							pPort.dispose();
					} catch (NativeException e) {
						e.printStackTrace();
					}
				}

				// The set is created only after the native open and thread start succeed.
				portDevices = new HashSet<UHFReader18>();
				openPortDevices.put(this.port, portDevices);
			} else {
				UHFReader18 opener = portDevices.iterator().next();
				this.pollingThread = opener.pollingThread;
			}
			// The contains check keeps a device from being added twice when open() is called
			// again.
			if (portDevices != null) {
				if (!portDevices.contains(this))
					portDevices.add(this);
			}
		}

	}

	@Override
	public String getId() {
		return this.deviceId;
	}

	@Override
	public String getName() {
		return this.deviceName;
	}

	@Override
	public void loadProperties(Properties properties) {
		this.deviceId = properties.getProperty("device_id");
		this.deviceName = properties.getProperty("device_name");
		try {
			// A missing or non-numeric value makes parseInt throw; the default stays and the stack
			// trace is printed.
			this.port = Integer.parseInt(properties.getProperty("port"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.baudRate = Integer.parseInt(properties.getProperty("baud_rate"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// This key is camelCase, unlike the snake_case keys above.
			this.pollingInterval = Integer.parseInt(properties.getProperty("pollingInterval"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void removeInputListener(InputListener inputListener) {
		this.inputListeners.remove(inputListener);
	}

	/**
	 * Turns native return codes into message text; -100 is used only by close(), and unlisted
	 * codes get the default message.
	 */
	private String errorMessage(int cmdRetCode) {
		String errMsg = null;
		switch (cmdRetCode) {
		case 0x1: {
			errMsg = "询查时间结束前返回！";
			break;
		}
		case 0x2: {
			errMsg = "指定的询查时间溢出！";
			break;
		}
		case 0x3: {
			errMsg = "本条消息之后，还有消息！";
			break;
		}
		case 0x4: {
			errMsg = "读写模块存储空间已满！";
			break;
		}
		case 0x5: {
			errMsg = "访问密码错误";
			break;
		}
		case 0x9: {
			errMsg = "销毁密码错误";
			break;
		}
		case 0xA: {
			errMsg = "销毁密码不能为全0";
			break;
		}
		case 0xB: {
			errMsg = "电子标签不支持该命令";
			break;
		}
		case 0xC: {
			errMsg = "对该命令，访问密码不能为0";
			break;
		}
		case 0xD: {
			errMsg = "电子标签已经被设置了读保护，不能再次设置";
			break;
		}
		case 0xE: {
			errMsg = "电子标签没有被设置读保护，不需要解锁";
			break;
		}
		case 0x10: {
			errMsg = "有字节空间被锁定，写入失败";
			break;
		}
		case 0x11: {
			errMsg = "不能锁定";
			break;
		}
		case 0x12: {
			errMsg = "已经锁定，不能再次锁定";
			break;
		}
		case 0x13: {
			errMsg = "参数保存失败,但设置的值在读写模块断电前有效";
			break;
		}
		case 0x14: {
			errMsg = "无法调整";
			break;
		}
		case 0x15: {
			errMsg = "询查时间结束前返回";
			break;
		}
		case 0x16: {
			errMsg = "指定的询查时间溢出";
			break;
		}
		case 0x17: {
			errMsg = "本条消息之后，还有消息";
			break;
		}
		case 0x18: {
			errMsg = "读写模块存储空间已满";
			break;
		}
		case 0x19: {
			errMsg = "电子不支持该命令或者访问密码不能为0";
			break;
		}
		case 0x30: {
			errMsg = "通讯错误";
			break;
		}
		case 0x31: {
			errMsg = "CRC校验错误";
			break;
		}
		case 0x32: {
			errMsg = "返回数据长度有错误";
			break;
		}
		case 0x33: {
			errMsg = "通讯繁忙，设备正在执行";
			break;
		}
		case 0x34: {
			errMsg = "繁忙，指令正在执行";
			break;
		}
		case 0x35: {
			errMsg = "端口已打开";
			break;
		}
		case 0x36: {
			errMsg = "端口已关闭";
			break;
		}
		case 0x37: {
			errMsg = "无效句柄";
			break;
		}
		case 0x38: {
			errMsg = "无效端口";
			break;
		}
		case 0xee: {
			errMsg = "返回指令错误";
			break;
		}
		case 0xF9: {
			errMsg = "命令执行出错";
			break;
		}
		case 0xFA: {
			errMsg = "有电子标签，但通信不畅，无法操作";
			break;
		}
		case 0xFB: {
			errMsg = "无电子标签可操作";
			break;
		}
		case 0xFC: {
			errMsg = "电子标签返回错误代码";
			break;
		}
		case 0xFD: {
			errMsg = "命令长度错误";
			break;
		}
		case 0xFE: {
			errMsg = "不合法的命令";
			break;
		}
		case 0xFF: {
			errMsg = "参数错误";
			break;
		}
		case -100: {
			errMsg = "关闭端口失败！";
			break;
		}

		default:
			errMsg = "未知错误";
		}

		return errMsg;
	}

}
