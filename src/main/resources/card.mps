# Bank-card terminal "card": KeeperClient.dll (function misposTrans). Without the native library
# (this build) every transaction answers false with that reason.
class=com.jalratro.workbench.device.MisPosICBC
device_name=Bank-card terminal
canSignIn=T
canPay=T
canCancel=T
canQueryBalance=T
canReprintLast=T
needPrint=T
