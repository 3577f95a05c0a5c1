package jp.pelleria.support

import org.zeroturnaround.zip.NameMapper

/**
 * Keeps each entry at its path inside the archive.
 */
class FileNameMapper private constructor() : NameMapper {
    /**
     * Never returns null, so UnpackerEx writes every entry.
     */
    override fun map(name: String): String = name

    companion object {
        @JvmStatic
        val instance = FileNameMapper()
    }
}
