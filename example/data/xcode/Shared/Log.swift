func log(_ s: String) { print(s) }
