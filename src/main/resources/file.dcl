# Data collector "file": the collector's file PD.txt in data_directory is copied to and from
# exchange_directory (a file chooser opens when the file is missing).
class=com.jalratro.workbench.device.FileDataCollector
device_name=Collector folder
data_directory=collector
exchange_directory=exchange
exchange_file_name=PD.txt
