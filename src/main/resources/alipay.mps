# Till "alipay": Alipay 1.0 payments through the server (licence attribute ALIPAY; gateway settings
# in the system parameters MIS_POS_ALIPAY_*).
class=com.jalratro.workbench.device.MisPosAlipay
device_name=Alipay
product_code=BARCODE_PAY_OFFLINE
canPay=T
canCancel=T
canRefund=T
