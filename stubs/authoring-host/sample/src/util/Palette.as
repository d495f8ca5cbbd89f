package util
{
	public class Palette
	{
		public var name:String;
		private var colors:Array;

		public function Palette(name:String, colors:Array)
		{
			this.name = name;
			this.colors = colors;
		}

		public function pick(index:int):uint
		{
			return colors[index % colors.length];
		}
	}
}
