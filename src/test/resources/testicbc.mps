# Bank-card terminal of DeviceTest: KeeperClient.dll through JNative
class=com.jalratro.workbench.device.MisPosICBC
device_name=Card terminal
canPay=T
canCancel=T
needPrint=T
