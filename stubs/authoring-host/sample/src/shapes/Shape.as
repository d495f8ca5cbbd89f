package shapes
{
	import util.Palette;

	public class Shape
	{
		public static const ORIGIN:Number = 0;

		public var color:uint;
		protected var palette:Palette;

		public function Shape(palette:Palette)
		{
			this.palette = palette;
			color = palette.pick(0);
		}

		public function area():Number
		{
			return 0;
		}

		public function moveTo(x:Number, y:Number = 0):void
		{
		}
	}
}
