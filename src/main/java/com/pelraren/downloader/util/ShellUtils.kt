package com.pelraren.downloader.util

import java.util.concurrent.Executors

object ShellUtils {
    /**
     * result is the exit code (-1 when the shell could not run); successMsg and errorMsg hold its
     * standard and error output.
     */
    data class CommandResult(val result: Int, val successMsg: String, val errorMsg: String)

    /**
     * Runs the command through sh, or through su when isRoot.
     */
    @JvmStatic
    fun execCommand(command: String, isRoot: Boolean): CommandResult {
        return try {
            val process = ProcessBuilder(if (isRoot) "su" else "sh").start()
            process.outputStream.bufferedWriter().use {
                it.write(command)
                it.write("\nexit\n")
            }
            // Error output is read on its own thread, so neither pipe can fill and block the shell.
            val errorReader = Executors.newSingleThreadExecutor()
            val error = errorReader.submit<String> { process.errorStream.bufferedReader().readText() }
            val output = process.inputStream.bufferedReader().readText()
            val code = process.waitFor()
            val errorText = error.get()
            errorReader.shutdown()
            CommandResult(code, output.trim(), errorText.trim())
        } catch (e: Exception) {
            e.printStackTrace()
            CommandResult(-1, "", e.message ?: "")
        }
    }
}
