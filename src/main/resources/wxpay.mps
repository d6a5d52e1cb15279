# Till "wxpay": WeChat Pay barcode payments through the server (licence attribute WXPAY; gateway
# settings in the system parameters MIS_POS_WXPAY_*).
class=com.jalratro.workbench.device.MisPosWXPay
device_name=WeChat Pay
canPay=T
canCancel=T
canRefund=T
