package com.jalratro.workbench.framebase;

public class SingleDataSetFrame extends FunctionFrame {
}
