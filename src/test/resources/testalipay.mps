# Alipay 1.0 till of MisPosTillTest
class=com.jalratro.workbench.device.MisPosAlipay
device_name=Alipay
product_code=BARCODE_PAY_OFFLINE
canPay=T
canCancel=T
canRefund=T
