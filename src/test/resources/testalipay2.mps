# Alipay 2.0 till of MisPosTillTest
class=com.jalratro.workbench.device.MisPosAlipay2
device_name=Alipay 2.0
canPay=T
canRefund=T
