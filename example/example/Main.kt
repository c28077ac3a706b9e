// The example: plays the host IDE's part for each job group and prints what a user would see.
package example

fun main(args: Array<String>) {
    val command = args.firstOrNull()
    val rest = args.drop(1)
    when (command) {
        "type" -> typeCommand(rest)
        "backspace" -> backspaceCommand(rest)
        "enter" -> enterCommand(rest)
        "indent" -> indentCommand(rest)
        "lsp" -> lspCommand(rest)
        "sql" -> sqlCommand(rest)
        "host" -> hostCommand(rest)
        "ctd" -> ctdCommand(rest)
        "settings" -> settingsCommand(rest)
        "xcode" -> xcodeCommand(rest)
        else -> {
            System.err.println("usage: <command> [arguments...]; commands: see README.md")
            kotlin.system.exitProcess(2)
        }
    }
}
