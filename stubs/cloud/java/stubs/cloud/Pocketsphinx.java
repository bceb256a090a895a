/*
 * Part of the test stand-in for the cloud speech service; it is not the real service. Recognises
 * one utterance of s16le mono PCM with Debian's pocketsphinx (pocketsphinx_continuous and the
 * pocketsphinx-en-us model): the audio goes to a temporary WAV file and the words with their times
 * are read from the program's output (-time yes prints "word start end confidence" lines).
 */
package stubs.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class Pocketsphinx {
    static final class Word {
        final String text;
        final long startMs;
        final long endMs;
        final double confidence;

        Word(String text, long startMs, long endMs, double confidence) {
            this.text = text;
            this.startMs = startMs;
            this.endMs = endMs;
            this.confidence = confidence;
        }
    }

    private Pocketsphinx() {
    }

    /** The recognised words with start/end offsets in the utterance; empty when nothing was heard or on failure. */
    static List<Word> recognise(byte[] pcm, int sampleRate) {
        Path wav = null;
        Process process = null;
        try {
            wav = Files.createTempFile("soniox-stand-in", ".wav");
            Files.write(wav, wav(pcm, sampleRate));
            process = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.toString(),
                    "-samprate", String.valueOf(sampleRate), "-time", "yes", "-logfn", "/dev/null")
                    .redirectErrorStream(true).start();
            process.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream stdout = process.getInputStream()) {
                stdout.transferTo(out);
            }
            process.waitFor(10, TimeUnit.SECONDS);
            return words(out.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("cloud stand-in: pocketsphinx failed: " + e);
            return List.of();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return List.of();
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (wav != null) {
                wav.toFile().delete();
            }
        }
    }

    // Keeps the timed word lines; "<s>", "</s>", "<sil>" and "[NOISE]" are fillers, and "(2)" marks
    // an alternative pronunciation.
    private static List<Word> words(String output) {
        List<Word> words = new ArrayList<>();
        for (String line : output.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length != 4 || parts[0].startsWith("<") || parts[0].startsWith("[")) {
                continue;
            }
            try {
                double start = Double.parseDouble(parts[1]);
                double end = Double.parseDouble(parts[2]);
                double confidence = Double.parseDouble(parts[3]);
                words.add(new Word(parts[0].replaceFirst("\\(\\d+\\)$", ""),
                        Math.round(start * 1000), Math.round(end * 1000), confidence));
            } catch (NumberFormatException e) {
                // A hypothesis line of four words, not a timed word line.
            }
        }
        return words;
    }

    private static byte[] wav(byte[] pcm, int sampleRate) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        byte[] file = new byte[44 + pcm.length];
        System.arraycopy(header.array(), 0, file, 0, 44);
        System.arraycopy(pcm, 0, file, 44, pcm.length);
        return file;
    }
}
