/*
 * Plays a series of randomly chosen WAV tracks, each with a matching JPG drawn as the background,
 * and plots a playhead and the live waveform. setup starts stage 1, and draw polls every frame:
 * when the track has stopped, it advances the stage, closes the old player, loads the next track
 * and attaches a fresh renderer. Minim pushes sample buffers into the renderer, and draw plots
 * them, both synchronized on the renderer. After stage 14 finishes, a prompt appears.
 */
import ddf.minim.AudioListener;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class audioImg extends PApplet {

public static void main(String[] args) {
        PApplet.main(new String[]{"--bgcolor=#F0F0F0", "audioImg"});
 }
String fileName;
int randomNumber,stage;
Minim minim;
AudioPlayer groove;
WaveformRenderer waveform; 
PFont arial;
PImage photo;

public void settings() {
size(500, 400, P2D);
}

public void setup() {
stage = 1;
arial = loadFont("arial.vlw"); 

 
randomNumber = (int) random(0, 10);
// With randomNumber 3 this gives "013.wav" and "013.jpg".
fileName = "01"+randomNumber+".wav";
photo = loadImage("01" + randomNumber + ".jpg");
image(photo, 0, 0);
 
 
    minim = new Minim(this);
    groove = minim.loadFile(fileName, 512); 
    groove.play(); 
    waveform = new WaveformRenderer();
    groove.addListener(waveform);
 
}


public void draw() {
// Maps the playback position from the range 0 to the track length onto the range 0 to width
// pixels.
float location = map(groove.position(),0,groove.length(),0,width); //location line
stroke(155,0,200,60); //color location line
line(location, height-30, location, height*2+30); 
waveform.draw();

//IF STAGE IS BEFORE THE LAST AND ITS TRACK HAS ENDED
if(stage < 14 && !groove.isPlaying()){  
  stage++; 
  // Stages below 10 get a leading "0" so names stay three digits: stage 5 with 7 gives "057.wav",
  // and stage 12 with 7 gives "127.wav".
  if(stage < 10){ //for below stage 10 do the following
  randomNumber = (int)random(0,10);
  fileName ="0"+stage+randomNumber+".wav"; 
  photo = loadImage("0"+stage+ randomNumber + ".jpg");
  print("_"+fileName+" ");
  image(photo, 0, 0);

  groove.close();
  groove = minim.loadFile(fileName, 512);
  groove.play();
  // A new renderer starts with null buffers until Minim calls samples.
  waveform = new WaveformRenderer();
  groove.addListener(waveform);
  }else{// FOR STAGE 10 to 14 do the following
    randomNumber = (int)random(0,10);
    fileName =stage+""+randomNumber+".wav"; 
    photo = loadImage(stage+""+ randomNumber + ".jpg");
    image(photo, 0, 0);
   
    groove.close();
    groove = minim.loadFile(fileName, 512);
    groove.play();
    waveform = new WaveformRenderer();
    groove.addListener(waveform);
    }
  }

if (stage >=7){
fileName = "200.wav"; 
}

//LAST STAGE 14 MESSAGE
if(stage == 14 && !groove.isPlaying()){  
  textFont(arial,29);
  fill(240,200,255);
  text("PRESS ANY KEY FOR MORE",30,30);
  }
} //end draw


  
public void keyPressed(){
  // The next time draw finds the track stopped, it raises this to 1 and loads a "01" file.
  stage = 0;
  }

// Stopping the Minim  
  public void stop()
  {
    groove.close();
    minim.stop();
    super.stop();
  }
    
class WaveformRenderer implements AudioListener
{
  private float[] left;
  private float[] right;
  
  WaveformRenderer()
  {
    left = null;
    right = null;
  }
  
  public synchronized void samples(float[] samp)
  {
    // A mono callback sets only left, so draw takes the single centred-line branch.
    left = samp;
  }

  public synchronized void samples(float[] sampL, float[] sampR)
  {
    left = sampL;
    right = sampR;
  }
  
  public synchronized void draw()
  {
    if ( left != null && right != null )
    {
      noFill();
      stroke(255);
      beginShape();
      for (int i = 0; i < left.length; ++i)
      {
        // x is the sample index, so samples past index 499 fall off the 500-pixel canvas.
        vertex(i, height/4 + 50*left[i]);
      }
      endShape();
      
      beginShape();
      for (int i = 0; i < right.length; ++i)
      {
        vertex(i, 3 * (height/4) + 50*right[i]);
      }
      endShape(); 
      
    }
    else if ( left != null )
    {
      noFill();
      stroke(255);
      beginShape();
      for (int i = 0; i < left.length; ++i)
      {
        vertex(i, height/2 + 50*left[i]);
      }
      endShape();
     
    } 
  }
}
}
