# WeChat Pay till of MisPosTillTest
class=com.jalratro.workbench.device.MisPosWXPay
device_name=WeChat Pay
canPay=T
canCancel=T
