# Data collector of DeviceTest: the collector's file PD.txt in target/device-test/collector
class=com.jalratro.workbench.device.FileDataCollector
device_name=Collector folder
data_directory=target/device-test/collector
exchange_directory=target/device-test/exchange
exchange_file_name=PD.txt
