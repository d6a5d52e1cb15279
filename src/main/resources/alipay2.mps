# Till "alipay2": Alipay 2.0 face-to-face payments through the server (licence attribute ALIPAY;
# gateway settings in zfbinfo.properties, token in the system parameter ALIPAY_APP_AUTH_TOKEN).
class=com.jalratro.workbench.device.MisPosAlipay2
device_name=Alipay 2.0
canPay=T
canRefund=T
